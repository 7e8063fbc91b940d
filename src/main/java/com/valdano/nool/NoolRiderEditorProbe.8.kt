/*
 * Runs the IDE's Find Usages action on an editor offset or on a whole file and polls the project's
 * selected usage view until its usages match the expected targets. Usages are turned into probe
 * locations through the evidence object and checked three ways: by file name and text, by exact
 * location, and for the absence of generated .nool.g.cs results. A match returns a result tagged
 * "usage-view". When one target is expected, a direct jump to that usage also counts and returns
 * "direct-navigation". Otherwise, after the polling budget runs out, it throws with what was
 * observed.
 */
package com.valdano.nool

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.usages.UsageInfo2UsageAdapter
import com.intellij.usages.UsageView
import com.intellij.usages.UsageViewManager
import com.intellij.usages.rules.UsageInFile
import java.nio.file.Path

object NoolRiderEditorProbe {
    private val log = Logger.getInstance(NoolRiderEditorProbe::class.java)

    /**
     * Invokes Rider's Find Usages, polls the usage view for locations that match the
     * expected targets, and returns the result or throws.
     */
    private fun invokeFindUsagesAndAwait(
        evidence: NoolRiderProbeEvidence,
        project: Project,
        editor: Editor,
        offset: Int,
        expectedTargetsByFile: Map<String, String>,
        fileTarget: VirtualFile? = null,
        expectedExactTargets: List<NoolProbeLocation> = emptyList(),
    ): NoolProbeUsageResult {
        // A missing action or editor file ends the probe at once with an IllegalStateException
        // from error.
        val findUsages = ActionManager.getInstance().getAction("FindUsages")
            ?: error("Rider's Find Usages action is unavailable.")
        val sourceFilePath = editor.virtualFile?.path
            ?: error("Rider's Find Usages source editor has no virtual file.")
        // Exact targets win when any are given: for example, 2 exact targets and 3 file targets
        // give 2. This count only decides whether the single-usage navigation fallback is tried.
        val expectedTargetCount =
            if (expectedExactTargets.isNotEmpty()) expectedExactTargets.size else expectedTargetsByFile.size

        // Closes any usage view left from an earlier search, so the polling below cannot accept
        // stale results.
        ApplicationManager.getApplication().invokeAndWait {
            UsageViewManager.getInstance(project).selectedUsageView?.close()
        }
        log.info("Invoking Rider Find Usages through ${findUsages.javaClass.name}.")
        if (fileTarget == null) {
            // The offset route first waits for the cached "references" semantic route and then
            // places the caret. The file route hands the target file to a separate invoker.
            awaitCachedSemanticRoute(
                editor,
                offset,
                "references",
                NoolFileKinds.isCSharp(checkNotNull(editor.virtualFile)),
            )
            moveCaretAndInvoke(findUsages, editor, offset)
        } else {
            invokeFileFindUsages(findUsages, project, editor, fileTarget)
        }

        // Converts the usages in a view to probe locations, one per distinct path and range.
        fun serializedLocations(currentUsageView: UsageView): List<NoolProbeLocation> =
            ApplicationManager.getApplication().runReadAction(Computable {
                // Usages that have no file or no loaded document are dropped rather than failing
                // the probe.
                currentUsageView.usages
                    .mapNotNull { usage ->
                        val usageInFile = usage as? UsageInFile ?: return@mapNotNull null
                        val file = usageInFile.file ?: return@mapNotNull null
                        val document = FileDocumentManager.getInstance().getDocument(file)
                            ?: return@mapNotNull null
                        val navigationRange = (usage as? UsageInfo2UsageAdapter)
                            ?.navigationRange
                            ?.let { segment -> TextRange(segment.startOffset, segment.endOffset) }
                        // An empty navigation range falls back to the identifier at the navigation offset.
                        val range = navigationRange?.takeIf { it.length > 0 }
                            ?: identifierRangeAt(document.text, usageInFile.navigationOffset)
                        evidence.location(Path.of(file.path), document, range.startOffset, range.endOffset)
                    }
                    .distinctBy { location ->
                        "${location.path}:${location.range.start.offset}:${location.range.end.offset}"
                    }
            })

        // 80 attempts with a 125 ms sleep between them give roughly ten seconds plus the time each
        // check takes.
        repeat(80) {
            var usageCount = 0
            var usageView: UsageView? = null
            // The view and its count are read on the UI thread. Serialization then runs under a
            // read action on the polling thread.
            ApplicationManager.getApplication().invokeAndWait {
                usageView = UsageViewManager.getInstance(project).selectedUsageView
                usageCount = usageView?.usagesCount ?: 0
            }
            val currentUsageView = usageView
            val locations = currentUsageView?.let(::serializedLocations) ?: emptyList()

            // A file target is met when some location's last path segment equals the file name,
            // ignoring case, and its text matches exactly. For example, "Foo.cs" to "Bar" is met
            // by /src/foo.cs with text "Bar".
            val missingTargets = expectedTargetsByFile.filter { (expectedFileName, expectedText) ->
                locations.none { location ->
                    location.path.substringAfterLast('/').equals(expectedFileName, ignoreCase = true) &&
                        location.text == expectedText
                }
            }
            // Exact targets are matched with contains, so each needs a location equal to it as a
            // whole.
            val missingExactTargets = expectedExactTargets.filterNot(locations::contains)
            // Usages from a C# source must not point into generated .nool.g.cs files.
            val generatedLocations =
                if (editor.virtualFile?.extension.equals("cs", ignoreCase = true)) {
                    locations.filter { location -> location.path.endsWith(".nool.g.cs", ignoreCase = true) }
                } else {
                    emptyList()
                }
            // With 3 file targets and 1 exact target, at least 3 locations are required. Extra
            // locations beyond the targets do not fail the check.
            val minimumTargetCount = maxOf(expectedTargetsByFile.size, expectedExactTargets.size)

            if (locations.size >= minimumTargetCount && missingTargets.isEmpty() &&
                missingExactTargets.isEmpty() && generatedLocations.isEmpty()
            ) {
                log.info(
                    "Nool Rider Usage View verified: usages=$usageCount, serialized=${locations.size}, " +
                        "targets=${expectedTargetsByFile.entries.sortedBy { it.key }}, " +
                        "exactTargets=$expectedExactTargets.",
                )
                return NoolProbeUsageResult(locations.size, locations, "usage-view")
            }

            // With one expected target, the IDE may jump straight to the usage instead of filling
            // a view, so the caret's new position is checked as well.
            if (expectedTargetCount == 1) {
                val directTarget = selectedSingleUsageNavigation(
                    evidence, project, sourceFilePath, offset, expectedTargetsByFile, expectedExactTargets,
                )
                if (directTarget != null) {
                    log.info("Nool Rider direct single-usage navigation verified: target=$directTarget.")
                    return NoolProbeUsageResult(1, listOf(directTarget), "direct-navigation")
                }
            }
            Thread.sleep(125L)
        }

        // This final snapshot is taken only to build the failure message below.
        val usageView = UsageViewManager.getInstance(project).selectedUsageView
        val observedLocations = usageView?.let(::serializedLocations) ?: emptyList()
        // Usages of other kinds are listed by class name and text instead of a path. The list is
        // sorted so the message is stable from run to run.
        val usageFiles = usageView?.usages
            ?.mapNotNull { usage ->
                when (usage) {
                    is UsageInFile -> usage.file?.path
                    is UsageInfo2UsageAdapter -> usage.file?.path
                    else -> "${usage.javaClass.name}: ${usage.presentation.plainText}"
                }
            }
            ?.sorted()
            ?: emptyList()
        // error throws an IllegalStateException that carries the expected targets, the usage
        // count, the serialized locations and the files seen.
        error(
            "Rider's Find Usages did not expose $expectedTargetsByFile or exact targets $expectedExactTargets" +
                "; or leaked generated .nool.g.cs results; usages=${usageView?.usagesCount ?: 0}" +
                ", locations=$observedLocations, files=$usageFiles",
        )
    }
}
