/*
 * Drives an IDE instance to check that go-to-declaration from style, token and C# sources lands on
 * the right targets. Regex helpers find declaration and usage offsets in raw source text. Editor
 * and window helpers poll on a background thread, do their UI work on the event thread through
 * invokeAndWait, and sleep between tries. expectedLocation checks a computed offset against the
 * document under a read action. recordDefinitionRoute runs the navigation, compares the result
 * with an expected location when one is given, and records the route as passed.
 */
package com.valdano.nool

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.WindowManager
import java.awt.Component
import java.awt.Frame
import java.awt.KeyboardFocusManager
import java.nio.file.Path
import javax.swing.SwingUtilities

object NoolRiderEditorProbe {
    private fun classSelectorDeclarations(
        nussSource: String,
        className: String,
    ): MutableList<Pair<Int, String>> {
        // The lookarounds reject identifier characters and hyphens on both sides, so `.btn` does
        // not match inside `.btn-primary`. The offset is range.first + 1, which skips the dot;
        // `.card` at index 10 records offset 11.
        val direct = Regex("""(?<![A-Za-z0-9_-])\.${Regex.escape(className)}(?![A-Za-z0-9_-])""")
            .findAll(nussSource)
            .map { match -> match.range.first + 1 to className }
            .toMutableList()
        // A BEM element or modifier may also be declared as a nested &__x / &--x under its root class.
        val separator = listOf("__", "--")
            .map { marker -> marker to className.indexOf(marker) }
            .filter { (_, index) -> index > 0 }
            .minByOrNull { (_, index) -> index }
            ?: return direct
        // Takes the earlier of `__` or `--` past index 0: for `card__title--big`, `__` is at 4, so
        // the root is `card` and the suffix is `__title--big`. A class with neither marker, or one
        // starting with a marker, returns only the direct matches.
        val rootClassName = className.substring(0, separator.second)
        // Nested `&` forms are searched only when the root class is itself declared in the source.
        if (!Regex("""(?<![A-Za-z0-9_-])\.${Regex.escape(rootClassName)}(?![A-Za-z0-9_-])""")
                .containsMatchIn(nussSource)
        ) {
            return direct
        }
        val suffix = className.substring(separator.second)
        // Each `&suffix` match records the offset just past the ampersand and pairs it with the
        // suffix, not the full class name.
        direct += Regex("""&${Regex.escape(suffix)}(?![A-Za-z0-9_-])""")
            .findAll(nussSource)
            .map { match -> match.range.first + 1 to suffix }
        return direct
    }

    /**
     * Only the first `token(...)` argument is returned. With no usage, error throws
     * IllegalStateException.
     */
    private fun firstTokenUsage(nussSource: String): String =
        Regex("""token\(\s*([A-Za-z0-9_.-]+)\s*\)""")
            .find(nussSource)
            ?.groupValues
            ?.get(1)
            ?: error("The Rider probe found no token(...) usage in the NUSS source.")

    private fun tokenDeclarationTarget(
        ntssSource: String,
        tokenPath: String,
    ): Pair<Int, String> {
        // The full dotted path must be followed by a colon, and its offset is the match start with
        // no adjustment. Exactly one direct hit wins outright.
        val direct = Regex("""(?m)(?<![A-Za-z0-9_.-])${Regex.escape(tokenPath)}(?=\s*:)""")
            .findAll(ntssSource)
            .map { match -> match.range.first to match.value }
            .toList()
        if (direct.size == 1) return direct.single()
        // With zero or several direct hits, it falls back to the leaf after the last dot at the
        // start of a line, so `color.primary` looks for an indented `primary:`. Anything other
        // than one such line fails the check.
        val leaf = tokenPath.substringAfterLast('.')
        val nested = Regex("""(?m)^[ \t]*${Regex.escape(leaf)}(?=\s*:)""")
            .findAll(ntssSource)
            .map { match -> match.range.first to leaf }
            .toList()
        check(nested.size == 1) {
            "The Rider probe expected one authored declaration for token '$tokenPath', " +
                "but found ${direct.size} direct and ${nested.size} nested candidates."
        }
        return nested.single()
    }

    private fun moduleDirectiveTarget(
        sourcePath: Path,
        sourceText: String,
        directiveName: String,
        expectedExtension: String,
    ): NoolModuleDirectiveTarget {
        // Matches `@name "…ext"` with an optional `as alias` and a closing semicolon. \Q…\E quotes
        // the extension literally, and only the first matching directive is used.
        val directive = Regex(
            """@$directiveName\s+"([^"\r\n]+\Q$expectedExtension\E)"""" +
                """(?:\s+as\s+[A-Za-z_][A-Za-z0-9_-]*)?\s*;""",
        ).find(sourceText)
            ?: error(
                "The Rider probe found no @$directiveName module ending with " +
                    "$expectedExtension in $sourcePath.",
            )
        // Group 1 holds the path without quotes, so its range.first is the offset of the first
        // character inside the quotes.
        val literal = checkNotNull(directive.groups[1]) {
            "The Rider probe could not isolate the module literal in $sourcePath."
        }
        // The path is resolved against the source file's directory and normalized, so `../x.nuss`
        // collapses to a plain path.
        return NoolModuleDirectiveTarget(
            sourcePath.parent.resolve(literal.value).normalize(),
            literal.value,
            literal.range.first,
        )
    }

    /**
     * Scans double-quoted strings on one line each and returns the first whose content ends with
     * fileName, ignoring case.
     */
    private fun metadataLiteralEndingWith(csharpSource: String, fileName: String): String =
        Regex(""""([^"\r\n]*)"""")
            .findAll(csharpSource)
            .mapNotNull { match ->
                match.groupValues[1].takeIf { value -> value.endsWith(fileName, ignoreCase = true) }
            }
            .firstOrNull()
            ?: error("The Rider probe found no C# metadata literal ending with $fileName.")

    private fun openEditor(
        project: Project,
        file: VirtualFile,
        focus: Boolean = true,
    ): Editor {
        // The editor is returned only after it has been ready for three consecutive polls.
        var consecutiveReadyChecks = 0
        repeat(80) {
            var selectedFile: VirtualFile? = null
            var selectedEditor: Editor? = null
            // The captured vars carry results out of the event-thread block. Sleeping happens
            // outside it, so the event thread is not held between polls.
            ApplicationManager.getApplication().invokeAndWait {
                // openFile runs only when the file is not already first among the selected files,
                // so a ready editor is not reopened on every poll.
                if (FileEditorManager.getInstance(project).selectedFiles
                        .firstOrNull() != file
                ) {
                    FileEditorManager.getInstance(project).openFile(file, focus)
                }
                selectedFile =
                    FileEditorManager.getInstance(project).selectedFiles.firstOrNull()
                selectedEditor = FileEditorManager.getInstance(project).selectedTextEditor
                if (focus) {
                    selectedEditor?.contentComponent?.requestFocusInWindow()
                }
            }
            if (selectedFile == file &&
                selectedEditor?.virtualFile == file &&
                selectedEditor?.contentComponent?.isShowing == true
            ) {
                consecutiveReadyChecks += 1
                // Any failed poll resets the count to zero. The fastest success is three ready
                // polls with two 125 ms sleeps, about 250 ms.
                if (consecutiveReadyChecks >= 3) return selectedEditor!!
            } else {
                consecutiveReadyChecks = 0
            }
            Thread.sleep(125)
        }
        error(
            "Rider did not select a ready editor for ${file.path}; " +
                "selected=${FileEditorManager.getInstance(project).selectedFiles.map { it.path }}",
        )
    }

    /**
     * Opens nothing and waits for an editor some other action selected. The file name is compared
     * ignoring case, keyboard focus is required, and one good poll is enough.
     */
    private fun selectedEditor(project: Project, expectedFileName: String): Editor {
        repeat(80) {
            var selectedFile: VirtualFile? = null
            var selectedEditor: Editor? = null
            ApplicationManager.getApplication().invokeAndWait {
                selectedFile =
                    FileEditorManager.getInstance(project).selectedFiles.firstOrNull()
                selectedEditor = FileEditorManager.getInstance(project).selectedTextEditor
                selectedEditor?.contentComponent?.requestFocusInWindow()
            }
            if (selectedFile?.name.equals(expectedFileName, ignoreCase = true) &&
                selectedEditor?.virtualFile == selectedFile &&
                selectedEditor?.contentComponent?.isShowing == true &&
                selectedEditor?.isEditorFocused() == true
            ) {
                return selectedEditor!!
            }
            Thread.sleep(125)
        }
        error(
            "Rider did not create a ready editor for $expectedFileName; " +
                "selected=${FileEditorManager.getInstance(project).selectedFiles.map { it.path }}",
        )
    }

    private fun showProjectWindow(project: Project) {
        repeat(80) {
            var windowReady = false
            ApplicationManager.getApplication().invokeAndWait {
                // getFrame can be null before the project window exists, and the loop retries it.
                // Setting NORMAL restores a minimized frame before toFront.
                WindowManager.getInstance().getFrame(project)?.let { frame ->
                    frame.extendedState = Frame.NORMAL
                    frame.isVisible = true
                    frame.toFront()
                    frame.requestFocus()
                    windowReady = frame.isShowing
                }
            }
            if (windowReady) return
            Thread.sleep(125)
        }
        error("Rider did not expose a visible project window for the editor provider probe.")
    }

    private fun Editor.isEditorFocused(): Boolean {
        val focusOwner = KeyboardFocusManager
            .getCurrentKeyboardFocusManager()
            .focusOwner ?: return false
        // Focus may sit on a child of the content component, so descendants count as focused.
        return focusOwner == contentComponent ||
            SwingUtilities.isDescendingFrom(focusOwner, contentComponent as Component)
    }

    private fun Editor.semanticOffset(text: String): Int = document.text.semanticOffset(text)
    /**
     * Returns the first occurrence only. A later occurrence of the same text cannot be targeted
     * this way.
     */
    private fun String.semanticOffset(text: String): Int =
        indexOf(text).takeIf { it >= 0 } ?: error("The Rider probe source has no semantic target '$text'.")

    /**
     * Reads the document from the file, then checks that the text at startOffset equals the
     * expected text, so a wrong computed offset fails here instead of as a navigation mismatch.
     */
    private fun expectedLocation(
        evidence: NoolRiderProbeEvidence,
        path: Path,
        startOffset: Int,
        text: String,
    ): NoolProbeLocation = ApplicationManager.getApplication().runReadAction(Computable {
        val virtualFile = probeFile(path)
        val document = checkNotNull(FileDocumentManager.getInstance().getDocument(virtualFile)) {
            "Rider did not expose a document for the expected target $path."
        }
        // For example, startOffset 40 with text `primary` gives endOffset 47, which must not
        // exceed textLength.
        val endOffset = startOffset + text.length
        check(startOffset >= 0 && endOffset <= document.textLength) {
            "The expected target '$text' is outside $path at $startOffset."
        }
        check(document.getText(TextRange(startOffset, endOffset)) == text) {
            "The expected target '$text' does not match $path at $startOffset."
        }
        evidence.location(path, document, startOffset, endOffset)
    })

    private fun sourceLocation(
        evidence: NoolRiderProbeEvidence,
        editor: Editor,
        startOffset: Int,
        length: Int,
    ): NoolProbeLocation {
        // Unlike expectedLocation, this does no text check; it uses the editor's live document.
        val file = checkNotNull(editor.virtualFile) { "Rider probe source editor has no virtual file." }
        return evidence.location(Path.of(file.path), editor.document, startOffset, startOffset + length)
    }

    private fun recordDefinitionRoute(
        evidence: NoolRiderProbeEvidence,
        project: Project,
        id: String,
        sourceEditor: Editor,
        sourceOffset: Int,
        sourceText: String,
        expectedTargetName: String,
        expectedTargetText: String,
        actionResultComposition: String,
        expectedTarget: NoolProbeLocation? = null,
        navigationOffsetWithinSourceText: Int = 0,
    ) {
        // The caret goes to sourceOffset plus navigationOffsetWithinSourceText, so it can land
        // inside the source text, while the recorded source still starts at sourceOffset.
        val actualTarget = invokeGotoAndAwait(
            evidence,
            project,
            sourceEditor,
            sourceOffset + navigationOffsetWithinSourceText,
            expectedTargetName,
            expectedTargetText,
        )
        // The comparison runs only when the caller supplies an expected target.
        expectedTarget?.let { expected ->
            check(actualTarget == expected) {
                "Rider route $id resolved $actualTarget instead of the independently " +
                    "computed $expected."
            }
        }
        // With no expected target, the actual target is also recorded as the expected one.
        recordRoutePassed(
            evidence,
            definitionEvidence(
                evidence,
                id,
                "GotoDeclaration",
                sourceEditor,
                sourceOffset,
                sourceText,
                actualTarget,
                actionResultComposition,
                expectedTarget ?: actualTarget,
            ),
        )
    }

}
