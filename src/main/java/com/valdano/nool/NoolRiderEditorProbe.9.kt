/*
 * Drives Rider's own editor actions on Nool files and reads back editor and language-server state,
 * to check that navigation, Find Usages and semantic routing behave as expected. An editor action
 * runs in two EDT steps: moveCaretAndInvoke first moves the caret and focus, then
 * invokeStandardEditorAction builds an event around a synthetic key press and requires
 * backend-delegating wrappers to choose the FrontendOnly strategy. File-level Find Usages instead
 * builds its own data context around the file's PSI and performs the frontend action directly.
 * After a navigation, selectedSingleUsageNavigation reads the selected editor to decide whether
 * the caret reached the expected target. Small helpers poll the route-eligibility cache, query LSP
 * hover and status, read highlighter tooltips and test workspace build status.
 */
package com.valdano.nool

import com.intellij.codeInsight.daemon.impl.HighlightInfo
import com.intellij.find.FindManager
import com.intellij.find.actions.FindUsagesAction
import com.intellij.find.findUsages.FindUsagesHandlerFactory
import com.intellij.find.findUsages.PsiElement2UsageTargetAdapter
import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.IdeActions
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.intellij.usages.UsageView
import com.jetbrains.rdclient.actions.base.BackendDelegatingAction
import java.awt.event.KeyEvent
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import org.eclipse.lsp4j.HoverParams
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.services.LanguageServer

/**
 * Holds no state apart from the logger, and every member is private.
 */
internal object NoolRiderEditorProbe {
    /**
     * Returns the landed location only when exactly one expectation can be checked: a single
     * expected location, or else a single file-name-to-text entry. Any failed check leaves the
     * result null.
     */
    private fun selectedSingleUsageNavigation(
        editorEvidence: NoolRiderProbeEvidence,
        project: Project,
        sourceOpenedSourcePath: String,
        sourceCaretOffset: Int,
        expectedTargetsByPath: Map<String, String>,
        expectedLocations: List<NoolProbeLocation>,
    ): NoolProbeLocation? {
        val expectedLocation = expectedLocations.singleOrNull()
        // The path map is used only when the location list does not hold exactly one entry. For
        // example, two expected locations plus one map entry means the map entry is checked.
        val expectedPathTarget = expectedTargetsByPath.entries.takeIf { expectedLocation == null }?.singleOrNull()
        var selected: NoolProbeLocation? = null
        // invokeAndWait blocks until the lambda has run on the EDT, so selected is final by the
        // time it is returned.
        ApplicationManager.getApplication().invokeAndWait {
            val editor = FileEditorManager.getInstance(project).selectedTextEditor ?: return@invokeAndWait
            val file = editor.virtualFile ?: return@invokeAndWait
            // Generated C# files are never accepted as the navigation target.
            if (file.path.endsWith(".nool.g.cs", ignoreCase = true)) return@invokeAndWait
            // With an expected location the target is its whole range. With a path target it is
            // the identifier range found at the caret.
            val targetRange = when {
                expectedLocation != null -> {
                    val range = expectedLocation.range
                    val caretOffset = editor.caretModel.offset
                    // Both range ends are inclusive. For a range of 10 to 14, a caret at 14 is
                    // still accepted.
                    if (caretOffset !in range.start.offset..range.end.offset) return@invokeAndWait
                    TextRange(range.start.offset, range.end.offset)
                }

                expectedPathTarget != null -> {
                    // The key is compared to the file's name, not its full path, ignoring case.
                    if (!file.name.equals(expectedPathTarget.key, ignoreCase = true)) {
                        return@invokeAndWait
                    }
                    textRangeAtCaret(editor, expectedPathTarget.value) ?: return@invokeAndWait
                }

                else -> return@invokeAndWait
            }
            // The caret still sitting on the source symbol means no navigation happened.
            if (
                file.path.equals(sourceOpenedSourcePath, ignoreCase = true) &&
                sourceCaretOffset in targetRange.startOffset..targetRange.endOffset
            ) {
                return@invokeAndWait
            }
            val location = editorEvidence.location(
                Path.of(file.path),
                editor.document,
                targetRange.startOffset,
                targetRange.endOffset,
            )
            // Even when the caret is inside the range, the location rebuilt from the document must
            // equal the expected one.
            if (expectedLocation != null && location != expectedLocation) {
                return@invokeAndWait
            }
            // For a path target, the text at the caret must match the map value exactly, with case
            // counted.
            if (expectedPathTarget != null && location.text != expectedPathTarget.value) {
                return@invokeAndWait
            }
            selected = location
        }
        return selected
    }

    /**
     * Prefers the character at the offset, then the one after it, then the one before, and widens
     * from there in both directions. For text "a foo" at offset 1, the space is skipped, 'f' at 2
     * is picked, and the range is 2 to 5. An offset past the end is clamped to the last character.
     * With no identifier character nearby, the range is empty at the offset.
     */
    private fun identifierRangeAt(text: String, rawOffset: Int): TextRange {
        if (text.isEmpty()) return TextRange(0, 0)
        val offset = rawOffset.coerceIn(0, text.length - 1)
        val symbolOffset = when {
            isIdentifierCharacter(text[offset]) -> offset
            offset + 1 < text.length && isIdentifierCharacter(text[offset + 1]) -> offset + 1
            offset > 0 && isIdentifierCharacter(text[offset - 1]) -> offset - 1
            else -> offset
        }
        var start = symbolOffset
        var end = symbolOffset
        while (start > 0 && isIdentifierCharacter(text[start - 1])) start--
        while (end < text.length && isIdentifierCharacter(text[end])) end++
        return TextRange(start, end.coerceAtLeast(start))
    }

    /**
     * Hyphens count as identifier characters, so "foo-bar" is taken as one identifier.
     */
    private fun isIdentifierCharacter(character: Char): Boolean =
        character.isLetterOrDigit() || character == '_' || character == '-'

    /**
     * Must run on the EDT; the shown caller wraps it in invokeAndWait. The event carries the
     * editor's data context, the EDITOR_POPUP place and a synthetic key press.
     */
    private fun invokeStandardEditorAction(action: AnAction, editor: Editor) {
        val event = keyboardEvent(action, editor)
        val context = DataManager.getInstance().getDataContext(editor.contentComponent)
        val actionEvent = AnActionEvent.createEvent(
            action,
            context,
            action.templatePresentation.clone(),
            ActionPlaces.EDITOR_POPUP,
            ActionUiKind.NONE,
            event,
        )
        // The strategy check applies only to wrappers on files that NoolFileKinds supports. Other
        // files skip it.
        if (action is BackendDelegatingAction) {
            val file = editor.virtualFile
            if (file != null && NoolFileKinds.isSupported(file)) {
                val strategy = BackendDelegatingAction.getStrategy(action, action.frontendActionId, context)
                check(strategy.toString() == "FrontendOnly") {
                    "Rider selected $strategy instead of FrontendOnly for ${editor.virtualFile?.path}."
                }
            }
        }
        // Throws if Rider reports the action as not performed, naming the action's registered id.
        val outcome = ActionUtil.performAction(action, actionEvent)
        check(outcome.isPerformed) {
            "Rider ignored its standard action ${ActionManager.getInstance().getId(action)}: $outcome"
        }
    }

    /**
     * Runs entirely on the EDT and fails fast if the file has no PSI or FindManager refuses it.
     * The handler factory class names are collected only for the messages.
     */
    private fun invokeFileFindUsages(action: AnAction, project: Project, editor: Editor, file: VirtualFile) {
        ApplicationManager.getApplication().invokeAndWait {
            val psiFile = PsiManager.getInstance(project).findFile(file)
                ?: error("Rider did not expose PSI for file-level Find Usages: ${file.path}")
            val factories = FindUsagesHandlerFactory.EP_NAME.getExtensionList(project)
                .map { it.javaClass.name }
            check(FindManager.getInstance(project).canFindUsages(psiFile)) {
                "Rider cannot find usages for ${file.path}; psi=${psiFile.javaClass.name}, " +
                    "language=${psiFile.language.id}, factories=$factories"
            }
            log.info(
                "Rider file-level Find Usages target resolved: psi=${psiFile.javaClass.name}, " +
                    "language=${psiFile.language.id}, factories=$factories.",
            )
            // The parent is the editor's context, but EDITOR is explicitly nulled and the file
            // itself is given as PSI element, PSI file and single usage target. This presents the
            // request as file-level rather than as a caret symbol.
            val context = SimpleDataContext.builder()
                .setParent(DataManager.getInstance().getDataContext(editor.contentComponent))
                .add(CommonDataKeys.PROJECT, project)
                .add(CommonDataKeys.PSI_ELEMENT, psiFile)
                .add(CommonDataKeys.PSI_FILE, psiFile)
                .add(CommonDataKeys.VIRTUAL_FILE, file)
                .add(FindUsagesAction.SEARCH_TARGETS, emptyList())
                .add(
                    UsageView.USAGE_TARGETS_KEY,
                    arrayOf(PsiElement2UsageTargetAdapter(psiFile, false)),
                )
                .addNull(CommonDataKeys.EDITOR)
                .build()
            // A backend-delegating wrapper is unwrapped, and its frontend action is performed
            // directly. checkNotNull throws when the wrapper has none.
            val actualAction = when (action) {
                is BackendDelegatingAction -> checkNotNull(action.frontendAction) {
                    "Rider Find Usages wrapper has no frontend action for ${file.path}."
                }
                else -> action
            }
            // The key press is still chosen from the wrapper's registered id, not from the
            // unwrapped action's.
            val actionEvent = AnActionEvent.createEvent(
                actualAction,
                context,
                actualAction.templatePresentation.clone(),
                ActionPlaces.PROJECT_VIEW_POPUP,
                ActionUiKind.NONE,
                keyboardEvent(action = action, editor = editor),
            )
            // The strategy is checked on the wrapper with the built context, even though the
            // unwrapped action is the one performed.
            if (action is BackendDelegatingAction) {
                val strategy = BackendDelegatingAction.getStrategy(action, action.frontendActionId, context)
                check(strategy.toString() == "FrontendOnly") {
                    "Rider selected $strategy instead of FrontendOnly for file-level Find Usages " +
                        "on ${file.path}."
                }
                log.info(
                    "Rider file-level action resolved: wrapper=${action.javaClass.name}, " +
                        "frontendId=${action.frontendActionId}, frontend=${action.frontendAction?.javaClass?.name}, " +
                        "strategy=$strategy, targets=${context.getData(UsageView.USAGE_TARGETS_KEY)?.size ?: 0}.",
                )
            }
            val outcome = ActionUtil.performAction(actualAction, actionEvent)
            check(outcome.isPerformed) {
                "Rider ignored file-level Find Usages for ${file.path}: $outcome"
            }
        }
    }

    /**
     * The caret move and focus request finish in one EDT task, and the action runs in a later one.
     */
    private fun moveCaretAndInvoke(action: AnAction, editor: Editor, offset: Int) {
        ApplicationManager.getApplication().invokeAndWait {
            editor.caretModel.moveToOffset(offset)
            editor.contentComponent.requestFocusInWindow()
        }
        ApplicationManager.getApplication().invokeAndWait {
            invokeStandardEditorAction(action, editor)
        }
    }

    /**
     * Blocks the calling thread until the route-eligibility cache answers YES, and throws on NO or
     * when no answer comes. The caret goes to the raw offset, but the cache is asked about the
     * position of the adjusted offset from NoolReferenceSourceOffsets.
     */
    private fun awaitCachedSemanticRoute(
        editor: Editor,
        symbolOffset: Int,
        operation: String,
        includeDeclarations: Boolean,
    ) {
        val project = checkNotNull(editor.project)
        val file = checkNotNull(editor.virtualFile)
        val requestOffset = NoolReferenceSourceOffsets.caretSymbolOffset(editor.document, symbolOffset)
        val position = editor.document.lspPositionAt(requestOffset)
        ApplicationManager.getApplication().invokeAndWait {
            editor.caretModel.moveToOffset(symbolOffset)
            editor.contentComponent.requestFocusInWindow()
        }
        val cache = NoolSemanticRouteEligibilityCache.getInstance(project)
        cache.schedulePrecomputation(file, editor.document, position)
        // Poll the cache until it gives a definite answer, 240 attempts 125 ms apart.
        repeat(240) {
            // At 240 attempts with 125 ms sleeps, the wait is about 30 seconds plus lookup time.
            val eligibility = cache.cachedRouteEligibility(
                file,
                editor.document,
                position,
                operation,
                includeDeclarations,
            )
            when (eligibility.eligibility) {
                NoolRouteEligibility.YES -> return
                // LSP positions are zero-based, so one is added to the line and character for
                // display.
                NoolRouteEligibility.NO -> error(
                    "Rider semantic route cache rejected $operation at " +
                        "${file.path}:${position.line + 1}:${position.character + 1}.",
                )
                NoolRouteEligibility.UNKNOWN -> Thread.sleep(125)
            }
        }
        // Reached only when every one of the 240 attempts returned UNKNOWN.
        error(
            "Rider semantic route cache stayed unknown for $operation at " +
                "${file.path}:${position.line + 1}:${position.character + 1}.",
        )
    }

    /**
     * Maps the action's registered id to a shortcut: Find Usages gets Alt+F7, quick documentation
     * gets Ctrl+Q, and any other id, including none, gets Ctrl+B. The event only rides along as
     * the action event's input event; it is never dispatched.
     */
    private fun keyboardEvent(action: AnAction, editor: Editor): KeyEvent {
        val (keyCode, modifiers) = when (ActionManager.getInstance().getId(action)) {
            IdeActions.ACTION_FIND_USAGES -> KeyEvent.VK_F7 to KeyEvent.ALT_DOWN_MASK
            IdeActions.ACTION_QUICK_JAVADOC -> KeyEvent.VK_Q to KeyEvent.CTRL_DOWN_MASK
            else -> KeyEvent.VK_B to KeyEvent.CTRL_DOWN_MASK
        }
        return KeyEvent(
            editor.contentComponent,
            KeyEvent.KEY_PRESSED,
            System.currentTimeMillis(),
            modifiers,
            keyCode,
            KeyEvent.CHAR_UNDEFINED,
        )
    }

    /**
     * Throws ClassCastException if the server is not a NoolLsp4jServer.
     */
    private fun LanguageServer.verifyAttachmentStatus(): CompletableFuture<*> =
        (this as NoolLsp4jServer).status()

    /**
     * The error-stripe tooltip may be a HighlightInfo, a plain string or another object. Each is
     * reduced to text, and null stays null.
     */
    private fun RangeHighlighter.tooltipDescription(): String? =
        when (val tooltip = errorStripeTooltip) {
            is HighlightInfo -> tooltip.description
            is String -> tooltip
            else -> tooltip?.toString()
        }

    /**
     * Both phrases are needed, because "never used" does not contain "unused". For example,
     * "Variable is never used" matches only the first check.
     */
    private fun String.isUnusedWarning(): Boolean =
        contains("never used", ignoreCase = true) || contains("unused", ignoreCase = true)

    /**
     * line and character are zero-based LSP coordinates, and the future is whatever the text
     * document service returns.
     */
    private fun LanguageServer.hoverAt(
        uri: String,
        line: Int,
        character: Int,
    ): CompletableFuture<*> = textDocumentService.hover(
        HoverParams(
            TextDocumentIdentifier(uri),
            Position(line, character),
        ),
    )

    /**
     * Settled means at least one build, none in flight, the requested revision published and
     * exactly one retained snapshot.
     */
    private fun NoolProbeWorkspaceSemanticStatus.isBuildSettled(): Boolean =
        buildCount >= 1 &&
            !buildInFlight &&
            requestedRevision == publishedRevision &&
            retainedSnapshotCount == 1

    /**
     * Checks against the first edit's revision and the second measurement's build count; the
     * second measurement's own revision is not used.
     */
    private fun NoolProbeWorkspaceSemanticStatus.isSettledAfterSecond(
        firstEditRevision: Long,
        second: NoolProbeNavigationPerformance,
    ): Boolean =
        isSettledSingleRevisionTransition(
            firstEditRevision,
            second.status.buildCount,
        )

    /**
     * Both the revision and the build count come from the edit measurement's status, not from the
     * receiver.
     */
    private fun NoolProbeWorkspaceSemanticStatus.isSettledAfterEdit(
        edit: NoolProbeNavigationPerformance,
    ): Boolean =
        isSettledSingleRevisionTransition(
            edit.status.requestedRevision,
            edit.status.buildCount,
        )

    /**
     * Used only by file-level Find Usages, which logs how the target and wrapper action were
     * resolved.
     */
    private val log = Logger.getInstance(NoolRiderEditorProbe::class.java)

}
