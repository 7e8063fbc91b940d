/*
 * Turns a Find Usages request on a Nool element into a usage view built from semantic references.
 * findUsages does its work at most once per instance. It resolves "references" at the stored file
 * position through NoolSemanticRouteEligibilityCache and passes the route's locations to
 * NoolNativeReferencesService.combineWithNative. It then converts the combined locations into
 * usages and shows them on the UI thread, unless the project has been disposed.
 */
package com.valdano.nool

import com.intellij.find.findUsages.PsiElement2UsageTargetAdapter
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.usages.Usage
import com.intellij.usages.UsageInfo2UsageAdapter
import com.intellij.usages.UsageViewManager
import com.intellij.usages.UsageViewPresentation
import org.eclipse.lsp4j.Position
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The file and position come from the original request, so lookups always run against that spot
 * rather than against the element's current location.
 */
internal class NoolSemanticUsageTarget(
    element: PsiElement,
    private val sourceFile: VirtualFile,
    private val sourcePosition: Position,
    private val includeDeclaration: Boolean,
) : PsiElement2UsageTargetAdapter(element, false) {
    /**
     * Flips to true on the first findUsages call and never resets.
     */
    private val started = AtomicBoolean()

    override fun findUsages() {
        // The atomic check makes any second call return at once, including concurrent ones.
        if (!started.compareAndSet(false, true)) return

        val currentProject = project
        // If the file has no document, the method returns and no usage view appears.
        val document = FileDocumentManager.getInstance().getDocument(sourceFile) ?: return
        // The callback receives the resolved route; includeDeclaration decides whether the
        // declaration itself is counted among the references.
        NoolSemanticRouteEligibilityCache.getInstance(currentProject).resolveAfterActualInvocation(
            sourceFile,
            document,
            sourcePosition,
            "references",
            includeDeclaration,
        ) { route ->
            NoolNativeReferencesService.getInstance(currentProject).combineWithNative(
                sourceFile,
                document,
                sourcePosition,
                NoolSemanticReferences.locations(route),
            ) { locations ->
                val usages = locations.mapNotNull { location -> usageInfoAt(currentProject, location) }
                    .map(::UsageInfo2UsageAdapter)
                    .toTypedArray<Usage>()
                // A null graph revision is logged as "unknown".
                log.info("Nool Find Usages resolved ${usages.size} semantic usage(s) for ${sourceFile.path}; workspaceRevision=${route.graphRevision ?: "unknown"}.")
                val presentation = UsageViewPresentation().apply {
                    tabText = "Usages of $presentableText"
                    toolwindowTitle = "Nool usages of $presentableText"
                    scopeText = "Nool workspace"
                    codeUsagesString = "usages"
                    isCodeUsages = true
                    isOpenInNewTab = false
                }
                // The usage view must be shown on the UI thread. The disposed check matters
                // because the project may close before the posted task runs.
                ApplicationManager.getApplication().invokeLater {
                    if (!currentProject.isDisposed) {
                        UsageViewManager.getInstance(currentProject).showUsages(
                            arrayOf(this),
                            usages,
                            presentation,
                        )
                    }
                }
            }
        }
    }

    private companion object {
        val log = Logger.getInstance(NoolSemanticUsageTarget::class.java)
    }
}
