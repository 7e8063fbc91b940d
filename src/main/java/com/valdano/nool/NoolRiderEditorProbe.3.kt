/*
 * Runs three checks against a live Rider editor and throws as soon as any expectation fails. The
 * documentation check asks the semantic server for hover markdown, pulls a nool-source address out
 * of it, confirms that both the markdown renderer and the registered link handler keep it, then
 * polls the UI thread until the selected editor's caret reaches the decoded position. The
 * namespace check runs the XML unbound-prefix inspection over the layered template PSI inside a
 * read action. The responsiveness check injects a delayed semantic precomputation, times action
 * updates and routing decisions, and records the evidence; its finally block removes the injected
 * delay and the cached eligibility.
 */
package com.valdano.nool

import com.intellij.codeInspection.InspectionManager
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.codeInsight.daemon.impl.analysis.XmlUnboundNsPrefixInspection
import com.intellij.ide.DataManager
import com.intellij.markdown.utils.doc.DocMarkdownToHtmlConverter
import com.intellij.model.Pointer
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.IdeActions
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.intellij.platform.backend.documentation.DocumentationLinkHandler
import com.intellij.platform.backend.documentation.DocumentationTarget
import com.intellij.platform.backend.presentation.TargetPresentation
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.search.PsiElementProcessor
import com.intellij.psi.util.PsiTreeUtil
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import org.eclipse.lsp4j.Hover
import org.eclipse.lsp4j.HoverParams
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.TextDocumentIdentifier

// Probe checks for documentation source navigation, built-in namespace diagnostics and
// Action System responsiveness in a live Rider editor.
@Suppress("UnstableApiUsage")
object NoolRiderEditorProbe {
    /**
     * Returns the caret location recorded after navigation. It throws if the hover has no address,
     * the renderer strips it, the handler rejects it, or the caret is still not at the target
     * after 160 polls spaced 50 ms apart (at least 8 seconds of sleeping).
     */
    private fun verifyDocumentationSourceNavigation(
        project: Project,
        evidence: NoolRiderProbeEvidence,
        editor: Editor,
        offset: Int
    ): NoolProbeLocation {
        val sourceFile = checkNotNull(FileDocumentManager.getInstance().getFile(editor.document))
        // LSP positions are zero-based line and character, and the character is the offset minus
        // the line's start offset. For example, offset 57 on a line starting at 50 gives character
        // 7.
        val line = editor.document.getLineNumber(offset)
        val character = offset - editor.document.getLineStartOffset(line)
        val documentUri = Path.of(sourceFile.path).toUri().toString()
        // Blocks for up to 15,000 ms. The reply is cast to a nullable Hover, so a null reply
        // reaches the empty-markdown branch below.
        val response = semanticServer(project, sourceFile).sendRequestSync(15_000) { server ->
            server.textDocumentService.hover(
                HoverParams(TextDocumentIdentifier(documentUri), Position(line, character))
            )
        } as Hover?
        val markdown = when (val contents = response?.contents) {
            // Only the right-hand MarkupContent side of the hover contents is read. A null
            // response or a left-hand list of marked strings both give an empty string, and the
            // address search then fails.
            null -> ""
            else -> contents.right?.value ?: ""
        }
        val address = Regex("""nool-source:///open\?[^\s)]+""").find(markdown)?.value
            ?: error("Native hover did not expose an authored source address: $markdown")
        // A null parse result fails immediately, before any rendering or navigation is attempted.
        val source = checkNotNull(NoolDocumentationSource.parse(address))
        // Checking for the scheme in the converted HTML shows that the source link survives the
        // platform's own markdown rendering, not just the raw hover text.
        val renderedHtml = DocMarkdownToHtmlConverter.convert(project, markdown)
        check(renderedHtml.contains("nool-source:")) {
            "The native documentation renderer removed its source action."
        }
        // Minimal target for resolving the source link through the registered handler.
        val target = object : DocumentationTarget {
            // The hard pointer simply holds this object; the target carries no state beyond its
            // presentation.
            override fun createPointer(): Pointer<out DocumentationTarget> = Pointer.hardPointer(this)

            override fun computePresentation(): TargetPresentation =
                TargetPresentation.builder("Nool documentation source").presentation()
        }
        // single throws when no Nool handler is registered, and also when more than one is.
        val handler = DocumentationLinkHandler.EP_NAME.extensionList
            .single { it is NoolDocumentationLinkHandler }
        // A non-null result means the handler accepted the address. The loop below then waits for
        // the editor to reach the target.
        check(handler.resolveLink(target, address) != null) {
            "The registered documentation source handler did not accept its own address."
        }
        // Poll until the selected editor's caret sits on the documented source position.
        repeat(160) {
            // The editor is read on the UI thread through invokeAndWait. The result is passed out
            // through the local var that the lambda assigns.
            val location = ApplicationManager.getApplication().run {
                var recorded: NoolProbeLocation? = null
                invokeAndWait {
                    val selected = FileEditorManager.getInstance(project).selectedTextEditor
                    if (selected != null &&
                        FileDocumentManager.getInstance().getFile(selected.document)?.toNioPath() == source.path &&
                        source.line < selected.document.lineCount &&
                        selected.caretModel.offset ==
                        selected.document.getLineStartOffset(source.line) + source.character
                    ) {
                        // Records a one-character range that starts at the caret.
                        recorded = evidence.location(source.path, selected.document, selected.caretModel.offset, selected.caretModel.offset + 1)
                    }
                }
                recorded
            }
            if (location != null) return location
            // Sleeps on the calling thread, so the UI thread stays free between polls.
            Thread.sleep(50)
        }
        error("The real documentation source action did not navigate to $source")
    }

    /**
     * Drives the inspection by hand rather than through the highlighting daemon. The visitor is
     * built on-the-fly, every element of the template tree is visited, and the description
     * templates are collected. Only the unbound 'ui' message counts as a failure; any other
     * problem passes.
     */
    private fun verifyBuiltInNamespaceDiagnostics(project: Project, editor: Editor) {
        val descriptions = ApplicationManager.getApplication().runReadAction(Computable {
            val file = PsiDocumentManager.getInstance(project).getPsiFile(editor.document)
                ?: error("Rider did not expose PSI for ${editor.virtualFile?.path}.")
            // A view provider can hold several PSI trees. The one for the template data language
            // resolved for this file is chosen, and null is an error.
            val root = file.viewProvider.getPsi(NoolTemplateDataLanguages.resolve(project, file.virtualFile))
                ?: error("Rider did not expose layered template PSI for ${editor.virtualFile?.path}.")
            val problems = ProblemsHolder(InspectionManager.getInstance(project), root, true)
            val inspection = XmlUnboundNsPrefixInspection()
            val visitor: PsiElementVisitor = inspection.buildVisitor(problems, true)
            PsiTreeUtil.processElements(root, PsiElementProcessor<PsiElement> { element ->
                element.accept(visitor)
                // Returning true keeps the traversal going over the whole tree.
                true
            })
            problems.results.map { it.descriptionTemplate }
        })

        check(descriptions.none { "Namespace 'ui' is not bound" in it }) {
            "Rider still reports the built-in Nool ui prefix as unbound: $descriptions"
        }
    }

    private fun captureActionSystemResponsiveness(
        evidence: NoolRiderProbeEvidence,
        project: Project,
        editor: Editor,
        ordinaryCSharpOffset: Int
    ) {
        val cache = NoolSemanticRouteEligibilityCache.getInstance(project)
        val sourceFile = checkNotNull(editor.virtualFile)
        // The LSP position is taken from the caret-symbol offset, not the raw offset, and is what
        // the precomputation is scheduled for.
        val sourcePosition =
            editor.document.lspPositionAt(NoolReferenceSourceOffsets.caretSymbolOffset(editor.document, ordinaryCSharpOffset))

        // Resetting the metrics here means the snapshot taken later covers only this check. The
        // fault injection delays semantic requests by 30,000 ms.
        NoolRiderActionRoutingMetrics.reset()
        NoolRiderSemanticFaultInjection.configureForProbe(30_000L)
        cache.invalidate()
        try {
            ApplicationManager.getApplication().invokeAndWait {
                editor.caretModel.moveToOffset(ordinaryCSharpOffset)
                editor.contentComponent.requestFocusInWindow()
            }
            cache.schedulePrecomputation(sourceFile, editor.document, sourcePosition)
            // Gives the scheduled precomputation time to start. The
            // delayedSemanticPrecomputeWasInFlight assertion checks this through startedRequests.
            Thread.sleep(125)

            val goToDeclaration = checkNotNull(
                ActionManager.getInstance().getAction(IdeActions.ACTION_GOTO_DECLARATION)
            ) { "Rider's Go to Declaration action is unavailable." }
            val findUsages = checkNotNull(
                ActionManager.getInstance().getAction(IdeActions.ACTION_FIND_USAGES)
            ) { "Rider's Find Usages action is unavailable." }

            val updateDurationsNanoseconds = mutableListOf<Long>()
            ApplicationManager.getApplication().invokeAndWait {
                // 20 iterations with 2 actions each yield 40 timing samples. The caret alternates
                // between the offset and offset + 1, clamped to the document length.
                repeat(20) { iteration ->
                    editor.caretModel.moveToOffset(
                        (ordinaryCSharpOffset + iteration % 2).coerceAtMost(editor.document.textLength)
                    )
                    listOf(goToDeclaration, findUsages).forEach { action ->
                        val context =
                            DataManager.getInstance().getDataContext(editor.contentComponent)
                        val event = AnActionEvent.createEvent(
                            action,
                            context,
                            action.templatePresentation.clone(),
                            ActionPlaces.EDITOR_POPUP,
                            ActionUiKind.NONE,
                            keyboardEvent(action, editor)
                        )
                        // Only updateAction is timed; building the event is excluded.
                        val started = System.nanoTime()
                        ActionUtil.updateAction(action, event)
                        updateDurationsNanoseconds.add(System.nanoTime() - started)
                    }
                }
            }

            var goToStrategy = ""
            var findUsagesStrategy = ""
            ApplicationManager.getApplication().runReadAction {
                val file = checkNotNull(
                    PsiDocumentManager.getInstance(project).getPsiFile(editor.document)
                ) { "Rider did not expose PSI for the responsiveness forcing case." }
                val element = checkNotNull(file.findElementAt(ordinaryCSharpOffset)) {
                    "Rider did not expose a C# PSI element for the responsiveness forcing case."
                }
                val policy = NoolRiderActionSupportPolicy()
                // Each repetition overwrites both names, so only the last iteration's strategies
                // are checked.
                repeat(200) {
                    goToStrategy = policy.getCallStrategy(element, IdeActions.ACTION_GOTO_DECLARATION).name
                    findUsagesStrategy = policy.getCallStrategy(element, IdeActions.ACTION_FIND_USAGES).name
                }
            }

            val routing = NoolRiderActionRoutingMetrics.snapshot()
            val maximumUpdateMilliseconds =
                updateDurationsNanoseconds.maxOrNull().orEmptyMilliseconds()
            // An insertion-ordered map keeps the assertion order in the recorded evidence. The
            // limits are a maximum update under 1,000 ms, a routing median under 5 ms, and a p95
            // under 20 ms, and both strategies must be BACKEND_ONLY.
            val assertions = linkedMapOf(
                "delayedSemanticPrecomputeWasInFlight" to
                    (NoolRiderSemanticFaultInjection.startedRequests() > 0L),
                "actionUpdatesStayedBelowOneSecond" to (maximumUpdateMilliseconds < 1_000.0),
                "policyMedianStayedBelowFiveMilliseconds" to (routing.medianMilliseconds < 5.0),
                "policyP95StayedBelowTwentyMilliseconds" to (routing.p95Milliseconds < 20.0),
                "unknownGotoFailedOpenToNativeRider" to (goToStrategy == "BACKEND_ONLY"),
                "unknownFindUsagesFailedOpenToNativeRider" to (findUsagesStrategy == "BACKEND_ONLY")
            )
            // Every entry must be true; the message carries the measured values for diagnosis.
            check(assertions.values.all { it }) {
                "Rider Action System responsiveness forcing case failed: updates=$maximumUpdateMilliseconds, " +
                    "routing=$routing, goto=$goToStrategy, findUsages=$findUsagesStrategy."
            }
            // Evidence is recorded only after all assertions pass, so a failed run leaves no
            // responsiveness record.
            evidence.recordResponsiveness(
                NoolProbeResponsivenessEvidence(
                    forcingCase = "ordinary C# editor with a 30-second delayed Nool semantic precomputation",
                    injectedDelayMilliseconds = 30_000,
                    cadenceSampleCount = updateDurationsNanoseconds.size,
                    maximumActionUpdateMilliseconds = maximumUpdateMilliseconds,
                    routing = routing,
                    goToDeclarationResult = goToStrategy,
                    findUsagesResult = findUsagesStrategy,
                    assertions = assertions
                )
            )
        } finally {
            // Runs even when a check above throws, so the 30-second delay and the invalidated
            // cache do not carry over past this check.
            NoolRiderSemanticFaultInjection.clear()
            cache.invalidate()
        }
    }

    // Nanoseconds to milliseconds; a missing value counts as zero.
    private fun Long?.orEmptyMilliseconds() =
        (this ?: 0L).toDouble() / TimeUnit.MILLISECONDS.toNanos(1)
}
