package com.valdano.nool

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import java.nio.file.Path
import java.util.concurrent.TimeUnit

/**
 * Drives Rider's standard navigation actions against open editors, polls the resulting editor
 * state until the expected destination appears, and turns what it finds into route evidence. Its
 * only field is the logger, so each call works only from the editors, project and evidence object
 * passed in.
 */
object NoolRiderEditorProbe {
    private val log = Logger.getInstance(NoolRiderEditorProbe::class.java)

    /**
     * Builds a passed "definition" route whose result count is fixed at 1. The source span starts
     * at offset and runs for sourceText.length characters. expectedTarget defaults to target, so a
     * caller that passes no expected target records the resolved location as its own expectation.
     */
    private fun definitionEvidence(
        evidence: NoolRiderProbeEvidence,
        routeId: String,
        hostAction: String,
        editor: Editor,
        offset: Int,
        sourceText: String,
        target: NoolProbeLocation,
        composition: String,
        expectedTarget: NoolProbeLocation = target
    ): NoolProbeRouteEvidence {
        val source = sourceLocation(evidence, editor, offset, sourceText.length)
        return NoolProbeRouteEvidence(
            routeId, "passed", "definition", hostAction, source, listOf(expectedTarget),
            listOf(target), 1, composition,
            "The standard Rider action resolved the declared exact file and range."
        )
    }

    /**
     * Works out the expected usages, checks that the result has the required composition, and only
     * then records the route as passed, so any failed check throws before anything is recorded.
     */
    private fun recordReferencesRoute(
        evidence: NoolRiderProbeEvidence,
        routeId: String,
        editor: Editor,
        offset: Int,
        sourceText: String,
        result: NoolProbeUsageResult,
        expectedNativeByFile: Map<String, String>,
        composition: String,
        exactExpectedTargets: List<NoolProbeLocation> = emptyList()
    ) {
        // Exact targets, when given, must each be present in result.locations and are kept as they
        // are. Otherwise each (file name, usage text) pair picks the first location whose file
        // name matches, ignoring case, and whose text matches exactly. For example, "Foo.cs" to
        // "Bar" matches a location at ".../foo.cs" with text "Bar".
        val expectedTargets = if (exactExpectedTargets.isNotEmpty()) {
            exactExpectedTargets.onEach { expected ->
                check(expected in result.locations) {
                    "Rider probe could not serialize exact usage $expected for $routeId."
                }
            }
        } else {
        expectedNativeByFile.map { (fileName, usageText) ->
            result.locations.firstOrNull {
                // substringAfterLast returns the whole path when it has no '/', so a bare file
                // name still compares correctly.
                it.path.substringAfterLast('/').equals(fileName, true) && it.text == usageText
            } ?: error("Rider probe could not serialize exact usage '$usageText' in $fileName for $routeId.")
        }
        }
        // For "native-plus-nool", a C# usage is required only when some expected target is a .cs
        // file, but a .nool usage is always required.
        if (composition == "native-plus-nool") {
            if (expectedTargets.any { it.path.endsWith(".cs", true) }) {
                check(result.locations.any { it.path.endsWith(".cs", true) }) {
                    "Rider probe route $routeId did not retain its expected native C# usage."
                }
            }
            check(result.locations.any { it.path.endsWith(".nool", true) }) {
                "Rider probe route $routeId did not append a Nool usage."
            }
        }
        val source = sourceLocation(evidence, editor, offset, sourceText.length)
        recordRoutePassed(
            evidence,
            NoolProbeRouteEvidence(
                routeId, "passed", "references", "FindUsages", source, expectedTargets,
                result.locations, result.count, composition,
                when (result.hostSurface) {
                    "usage-view" -> "Rider Usage View exposed ${result.count} exact file-backed usage result(s)."
                    "direct-navigation" -> "Rider Find Usages navigated directly to the single exact file-backed usage result."
                    else -> error("Unknown Rider usage host surface '${result.hostSurface}'.")
                }
            )
        )
    }

    /**
     * Makes up to 12 attempts. Each attempt reopens the source file, waits for the semantic route
     * to be ready, and invokes Go to Declaration, then polls 16 times at 125 ms, about 2 s per
     * attempt plus the work itself. It returns the first matching location and reports the elapsed
     * milliseconds since that attempt's invocation to onNavigationDuration.
     */
    private fun invokeGotoAndAwait(
        evidence: NoolRiderProbeEvidence,
        project: Project,
        sourceEditor: Editor,
        sourceOffset: Int,
        expectedFileName: String,
        expectedTargetText: String? = null,
        onNavigationDuration: ((Long) -> Unit)? = null
    ): NoolProbeLocation {
        val sourceFile = sourceEditor.virtualFile
            ?: error("Rider's Go to Declaration source editor has no virtual file.")
        val goto = ActionManager.getInstance().getAction("GotoDeclaration")
            ?: error("Rider's Go to Declaration action is unavailable.")
        log.info("Invoking Rider Go to Declaration through ${goto.javaClass.name}.")
        repeat(12) {
            val modelReadyEditor = openEditor(project, sourceFile)
            awaitCachedSemanticRoute(modelReadyEditor, sourceOffset, "definition", false)
            val navigationStartedAt = System.nanoTime()
            moveCaretAndInvoke(goto, modelReadyEditor, sourceOffset)
            repeat(16) {
                var selected: String? = null
                var target: NoolProbeLocation? = null
                // Editor state is read inside invokeAndWait, and the result is passed out through
                // the captured vars selected and target.
                ApplicationManager.getApplication().invokeAndWait {
                    selected = FileEditorManager.getInstance(project).selectedFiles.firstOrNull()?.name
                    val editor = FileEditorManager.getInstance(project).selectedTextEditor ?: return@invokeAndWait
                    val selectedEditor = selected
                    // The destination is matched by file name only, ignoring case, so a file with
                    // the same name in another directory also counts.
                    val expectedEditor = selectedEditor?.equals(expectedFileName, true) == true
                    val range = if (expectedEditor && expectedTargetText != null) {
                        textRangeAtCaret(editor, expectedTargetText)
                    } else if (expectedEditor) {
                        // Without target text, a caret at the file start counts as the file-level target.
                        if (editor.caretModel.offset == 0) TextRange(0, 0) else null
                    } else null
                    val virtualFile = editor.virtualFile
                    if (range != null && virtualFile != null) {
                        target = evidence.location(
                            Path.of(virtualFile.path),
                            editor.document,
                            range.startOffset,
                            range.endOffset
                        )
                    }
                }
                // The return inside let exits invokeGotoAndAwait itself, not just the lambda,
                // which ends both loops.
                target?.let {
                    onNavigationDuration?.invoke(
                        TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - navigationStartedAt)
                    )
                    return it
                }
                Thread.sleep(125)
            }
        }
        // Reached only after all 12 × 16 polls fail; the selected paths and caret offset are
        // collected for the error message.
        val selected = FileEditorManager.getInstance(project).selectedFiles.map { it.path }
        var caret: Int? = null
        ApplicationManager.getApplication().invokeAndWait {
            caret = FileEditorManager.getInstance(project).selectedTextEditor?.caretModel?.offset
        }
        error(
            "Rider's Go to Declaration did not navigate to $expectedFileName" +
                (expectedTargetText?.let { ", target='$it'" }.orEmpty()) +
                "; selected=$selected, caret=$caret"
        )
    }

    /**
     * Scans every window of expectedText's length and takes the first exact occurrence whose span
     * contains the caret, with both ends included. For example, with text "ab foo", expected "foo"
     * and caret 6, the window at 3 matches because 6 is in 3..6, giving TextRange(3, 6). Text
     * shorter than expectedText yields no windows and so null, and an empty expectedText makes
     * windowed throw.
     */
    private fun textRangeAtCaret(editor: Editor, expectedText: String): TextRange? {
        val caret = editor.caretModel.offset
        return editor.document.text.windowed(expectedText.length, 1).withIndex()
            .firstOrNull { (start, value) -> value == expectedText && caret in start..(start + expectedText.length) }
            ?.let { TextRange(it.index, it.index + expectedText.length) }
    }

    private fun recordRoutePassed(evidence: NoolRiderProbeEvidence, route: NoolProbeRouteEvidence) {
        evidence.record(route)
        log.info("Nool Rider route passed: ${route.routeId}.")
    }

    /**
     * The success rule here differs from invokeGotoAndAwait: any selected editor on a .cs file
     * other than the source file counts, with no expected name or text. It makes up to 30 attempts
     * of 8 polls at 125 ms each.
     */
    private fun invokeNativeCSharpGotoAndAwait(
        evidence: NoolRiderProbeEvidence,
        project: Project,
        sourceEditor: Editor,
        sourceOffset: Int
    ): NoolProbeLocation {
        val sourceFile = sourceEditor.virtualFile
            ?: error("Rider's native C# readiness editor has no virtual file.")
        val goto = ActionManager.getInstance().getAction("GotoDeclaration")
            ?: error("Rider's Go to Declaration action is unavailable.")
        repeat(30) {
            ApplicationManager.getApplication().invokeAndWait {
                FileEditorManager.getInstance(project).openFile(sourceFile, true)
            }
            // The caret is moved in the sourceEditor that was passed in, not in an editor returned
            // by reopening the file.
            moveCaretAndInvoke(goto, sourceEditor, sourceOffset)
            repeat(8) {
                var selectedPath: String? = null
                var target: NoolProbeLocation? = null
                ApplicationManager.getApplication().invokeAndWait {
                    val editor = FileEditorManager.getInstance(project).selectedTextEditor ?: return@invokeAndWait
                    selectedPath = editor.virtualFile?.path
                    val path = selectedPath ?: return@invokeAndWait
                    // A location is built for whatever editor is selected, including the source
                    // editor, but it is returned only when the path check below passes.
                    val range = identifierRangeAt(editor.document.text, editor.caretModel.offset)
                    target = evidence.location(Path.of(path), editor.document, range.startOffset, range.endOffset)
                }
                val path = selectedPath
                if (path != null && !path.equals(sourceFile.path, true) && path.endsWith(".cs", true)) {
                    // target is assigned in the same block right after selectedPath, so it is
                    // non-null whenever path is.
                    return target!!
                }
                Thread.sleep(125)
            }
        }
        val selected = FileEditorManager.getInstance(project).selectedFiles.map { it.path }
        error("Rider's native C# navigation gate did not resolve NoolComponent; selected=$selected")
    }
}
