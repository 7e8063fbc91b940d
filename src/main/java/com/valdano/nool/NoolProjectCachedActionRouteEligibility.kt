/*
 * Finds the cached semantic route eligibility for a PSI element and operation. It resolves the
 * element's file and document, turns the symbol offset into an LSP position and asks the project's
 * eligibility cache.
 */
package com.valdano.nool

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.psi.PsiElement

internal object NoolProjectCachedActionRouteEligibility : NoolCachedActionRouteEligibility {
    override fun lookup(element: PsiElement, operation: String): NoolCachedSemanticRoute {
        val project = element.project
        // A default or disposed project, a missing virtual file or a missing document each returns
        // UNKNOWN_ROUTE without asking the cache.
        if (project.isDefault || project.isDisposed) return NoolSemanticRouteEligibilityStore.UNKNOWN_ROUTE
        val file = element.containingFile?.virtualFile ?: return NoolSemanticRouteEligibilityStore.UNKNOWN_ROUTE
        val document = FileDocumentManager.getInstance().getDocument(file)
            ?: return NoolSemanticRouteEligibilityStore.UNKNOWN_ROUTE
        val offset = NoolReferenceSourceOffsets.symbolOffset(document, element)
        // Declarations are included only for the "references" operation on C# files, as the
        // precomputed standard route asks; every other case passes false.
        return NoolSemanticRouteEligibilityCache.getInstance(project)
            .cachedRouteEligibility(
                file,
                document,
                lspPositionAt(document, offset),
                operation,
                includeDeclaration = operation == "references" && NoolFileKinds.isCSharp(file)
            )
    }
}
