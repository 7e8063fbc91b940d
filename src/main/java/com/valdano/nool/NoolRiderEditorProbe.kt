/*
 * Schedules at most one delayed background check per project that polls the Nool language server
 * until it reports an open document, then runs the probes enabled by environment variables. The
 * `scheduled` set is the shared state: it blocks a second probe for the same project until the
 * current one finishes in `finally`. The controller-read probe opens a template and a C# file,
 * then switches the template between its baseline and bound text. After each switch it polls the
 * C# editor's highlighters until the flagged members match what that phase expects. Document edits
 * and markup reads run on the UI thread through `invokeAndWait`, while the waiting runs on the
 * background thread.
 */
package com.valdano.nool

import com.intellij.codeInsight.daemon.impl.HighlightInfo
import com.intellij.codeInsight.daemon.impl.analysis.XmlUnboundNsPrefixInspection
import com.intellij.codeInspection.InspectionManager
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.find.FindManager
import com.intellij.find.actions.FindUsagesAction
import com.intellij.find.findUsages.FindUsagesHandlerFactory
import com.intellij.find.findUsages.PsiElement2UsageTargetAdapter
import com.intellij.ide.DataManager
import com.intellij.markdown.utils.doc.DocMarkdownToHtmlConverter
import com.intellij.model.Pointer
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
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.DocumentMarkupModel
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.WindowManager
import com.intellij.platform.backend.documentation.DocumentationLinkHandler
import com.intellij.platform.backend.documentation.DocumentationTarget
import com.intellij.platform.backend.presentation.TargetPresentation
import com.intellij.platform.lsp.api.LspServer
import com.intellij.platform.lsp.api.LspServerManager
import com.intellij.platform.lsp.api.LspServerState
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.PsiManager
import com.intellij.psi.search.PsiElementProcessor
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.usages.UsageInfo2UsageAdapter
import com.intellij.usages.UsageView
import com.intellij.usages.UsageViewManager
import com.intellij.usages.rules.UsageInFile
import com.jetbrains.rdclient.actions.base.BackendDelegatingAction
import java.awt.Frame
import java.awt.KeyboardFocusManager
import java.awt.event.KeyEvent
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities
import kotlin.jvm.internal.Ref
import org.eclipse.lsp4j.HoverParams
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.services.LanguageServer

// Startup probe that waits for the Nool language server to attach to an open Rider editor and then,
// when enabled through environment variables, checks the editor providers and the controller-read inspections.
@Suppress("UnstableApiUsage")
object NoolRiderEditorProbe {
    private val log = Logger.getInstance(NoolRiderEditorProbe::class.java)
    /**
     * A concurrent key set, because `schedule` and the `finally` cleanup run on different threads.
     */
    private val scheduled: MutableSet<Project> = ConcurrentHashMap.newKeySet()

    fun schedule(project: Project, descriptor: NoolLspServerDescriptor) {
        // `add` returns false when the project is already present, so calls made while a probe is
        // still running are dropped.
        if (!scheduled.add(project)) return

        // `delayedExecutor` starts the probe on the common pool after 250 ms, and the probe then
        // blocks that thread with sleeps.
        CompletableFuture.runAsync(
            { verifyAttachment(project, descriptor) },
            CompletableFuture.delayedExecutor(250, TimeUnit.MILLISECONDS)
        )
    }

    private fun verifyAttachment(project: Project, descriptor: NoolLspServerDescriptor) {
        try {
            // 120 attempts with a 250 ms sleep each give about 30 seconds, which matches the
            // warning text; status requests that wait up to 3 s can stretch this.
            repeat(120) {
                if (project.isDisposed) return

                val server = LspServerManager.getInstance(project)
                    .getServersForProvider(NoolLspServerSupportProvider::class.java)
                    .firstOrNull { it.descriptor == descriptor && it.state == LspServerState.Running }

                val status = server?.let { runningServer ->
                    runCatching {
                        runningServer.sendRequestSync<NoolServerStatus>(3_000) {
                            it.verifyAttachmentStatus()
                        }
                    }.getOrNull()
                }

                // A running server that reports zero open documents still counts as not attached.
                if (status != null && status.openDocumentCount > 0) {
                    log.info("Nool editor attachment verified: openDocuments=${status.openDocumentCount}, languages=${status.attachedLanguages.joinToString()}.")
                    // Each probe runs only when its variable is exactly "1". Any exception from
                    // either probe reaches the `Throwable` handler below and is recorded.
                    if (System.getenv("NOOL_RIDER_EDITOR_PROBE") == "1") {
                        verifyEditorProviders(project)
                    }
                    if (System.getenv("NOOL_RIDER_CONTROLLER_READS_PROBE") == "1") {
                        verifyControllerReadInspections(project)
                    }
                    return
                }

                Thread.sleep(250)
            }

            val detail = "Nool Language Server connected, but Rider did not attach an open editor document within 30 seconds."
            NoolLifecycleHistory.recordError(detail)
            log.warn(detail)
        } catch (error: InterruptedException) {
            // Restores the interrupt flag and records no error.
            Thread.currentThread().interrupt()
        } catch (error: Throwable) {
            val detail = error.message ?: error.javaClass.simpleName
            NoolLifecycleHistory.recordError("Rider editor attachment probe failed: $detail")
            log.warn("Rider editor attachment probe failed.", error)
        } finally {
            // Runs on success, timeout, failure and the disposed-project return, so a later
            // `schedule` call can probe again.
            scheduled.remove(project)
        }
    }

    private fun verifyControllerReadInspections(project: Project) {
        val templatePath = configuredProbePath("NOOL_RIDER_CONTROLLER_READS_TEMPLATE")
        val boundTemplate = Files.readString(configuredProbePath("NOOL_RIDER_CONTROLLER_READS_BOUND_TEMPLATE"))
        val sourcePath = configuredProbePath("NOOL_RIDER_CONTROLLER_READS_CSHARP")
        val template = openEditor(project, probeFile(templatePath), focus = false)
        // Captured before any edit so the last phase can restore the original template.
        val baselineTemplate = template.document.text

        val csharp = openEditor(project, probeFile(sourcePath), focus = false)

        val bound = setOf("derivedStringValue", "derivedDoubledValue", "incrementCounter")
        val all = bound + "trulyUnused"
        // The three phases expect all four members flagged, then only `trulyUnused` once the
        // template binds the others, then all four again after the revert.
        verifyUnusedMembers(project, csharp, names = all, expectedUnused = all, phase = "baseline")

        replaceTemplate(project, template, boundTemplate)
        verifyUnusedMembers(project, csharp, names = all, expectedUnused = setOf("trulyUnused"), phase = "bound")

        replaceTemplate(project, template, baselineTemplate)
        verifyUnusedMembers(project, csharp, names = all, expectedUnused = all, phase = "removed")
        log.info("Nool controller reads native inspection probe passed.")
    }

    private fun replaceTemplate(project: Project, template: Editor, text: String) {
        // The document edit is made on the UI thread inside a write command, and the probe thread
        // blocks until it is done.
        ApplicationManager.getApplication().invokeAndWait {
            WriteCommandAction.runWriteCommandAction(project) {
                template.document.setText(text)
            }
        }
    }

    private fun verifyUnusedMembers(
        project: Project,
        csharp: Editor,
        names: Set<String>,
        expectedUnused: Set<String>,
        phase: String
    ) {
        var observed = emptySet<String>()
        var stableObservations = 0
        // At most 240 polls of 250 ms, about 60 seconds. For example, matches on polls 5, 6 and 7
        // return at poll 7, while a mismatch on poll 6 resets the count to zero.
        repeat(240) {
            ApplicationManager.getApplication().invokeAndWait {
                // Collects tooltips from both the document's markup model and the editor's own
                // markup, keeping only those that contain "other places".
                val descriptions = (
                    DocumentMarkupModel.forDocument(csharp.document, project, false).allHighlighters.asSequence() +
                        csharp.markupModel.allHighlighters.asSequence()
                    )
                    .mapNotNull { it.errorStripeTooltip?.toString() }
                    .filter { it.contains("other places") }
                    .toList()
                // Names are matched inside single quotes, so one name cannot match as part of a
                // longer one.
                observed = names.filterTo(mutableSetOf()) { name ->
                    descriptions.any { "'$name'" in it }
                }
            }
            // The expected set has to be seen on three consecutive polls before the phase counts as settled.
            stableObservations = if (observed == expectedUnused) stableObservations + 1 else 0
            if (stableObservations >= 3) {
                log.info("Nool controller reads native inspection phase $phase: unused=${observed.sorted()}.")
                return
            }
            Thread.sleep(250)
        }

        // `error` throws `IllegalStateException`, which `verifyAttachment` catches, records and
        // logs.
        error("Rider C# unused inspection phase $phase expected $expectedUnused but got $observed.")
    }

    private val WARM_DEFINITION_TRACE = listOf(
        "definition request started",
        "workspace revision requested",
        "snapshot hit",
        "snapshot dirty?",
        "query started",
        "query finished",
        "response returned"
    )

    private val DIRTY_DEFINITION_TRACE = listOf(
        "definition request started",
        "workspace revision requested",
        "snapshot miss",
        "snapshot dirty?",
        "build started",
        "build finished",
        "query started",
        "query finished",
        "response returned"
    )


    /*
     * Runs an end-to-end editor check inside a Rider session and records a structured pass result for
     * each navigation route. It reads every configured source file up front and then goes through a
     * fixed list of routes: a built-in prefix diagnostics check, native C# goto, C# to
     * template/style/theme file links, cross-language definitions, find-usages, and a final Quick
     * Documentation hover. Each route works out an expected location from the file text, drives the
     * editor at a computed offset, and hands the actual and expected locations to a record helper. The
     * shared evidence object gathers every route result and is written only when the hover step
     * succeeds. Any earlier exception ends the run without writing it.
     */
    /**
     * Used only once, to log the success message after the evidence file has been written.
     */

    // Drives the Rider editor probe: reads the probe sources, opens editors, and records
    // definition, reference and hover routes.
    @Suppress("LongMethod")
    private fun verifyEditorProviders(project: Project) {
        // Every route below adds to this one evidence object, and its write call comes at the very
        // end.
        val evidence = NoolRiderProbeEvidence.fromEnvironment()
        showProjectWindow(project)
        // The first four paths are opened as virtual files and also read as text. The text lets
        // offsets be computed from the raw source without opening an editor.
        val sourcePath = configuredProbePath("NOOL_RIDER_EDITOR_PROBE_SOURCE")
        val csharpPath = configuredProbePath("NOOL_RIDER_EDITOR_PROBE_CSHARP_SOURCE")
        val stylePath = configuredProbePath("NOOL_RIDER_EDITOR_PROBE_STYLE_SOURCE")
        val themePath = configuredProbePath("NOOL_RIDER_EDITOR_PROBE_THEME_SOURCE")
        val sourceFile = probeFile(sourcePath)
        val csharpFile = probeFile(csharpPath)
        val styleFile = probeFile(stylePath)
        val themeFile = probeFile(themePath)
        // Files.readString decodes as UTF-8 and throws if a path is missing or unreadable. That
        // happens before any editor opens, so no route is recorded when a file is bad.
        val source = Files.readString(sourcePath)
        val csharpSource = Files.readString(csharpPath)
        val styleSource = Files.readString(stylePath)
        val themeSource = Files.readString(themePath)
        val controllerPath = configuredProbePath("NOOL_RIDER_EDITOR_PROBE_CONTROLLER_SOURCE")
        val enginePath = configuredProbePath("NOOL_RIDER_EDITOR_PROBE_ENGINE_SOURCE")
        val generatedPath = configuredProbePath("NOOL_RIDER_EDITOR_PROBE_GENERATED_SOURCE")
        val secondaryStylePath = configuredProbePath("NOOL_RIDER_EDITOR_PROBE_SECONDARY_STYLE_SOURCE")
        // utilitiesPath is never read as text. It serves only as the expected file target of a
        // module-use route, where the offset is 0.
        val utilitiesPath = configuredProbePath("NOOL_RIDER_EDITOR_PROBE_UTILITIES_SOURCE")
        val utilityDeclarationsPath = configuredProbePath("NOOL_RIDER_EDITOR_PROBE_UTILITY_DECLARATIONS_SOURCE")
        val presentationModelsPath = configuredProbePath("NOOL_RIDER_EDITOR_PROBE_PRESENTATION_MODELS_SOURCE")
        val cardPath = configuredProbePath("NOOL_RIDER_EDITOR_PROBE_COMPONENT_SOURCE")
        val cardNoolPath = configuredProbePath("NOOL_RIDER_EDITOR_PROBE_COMPONENT_TEMPLATE")
        val handNoolPath = configuredProbePath("NOOL_RIDER_EDITOR_PROBE_SECONDARY_TEMPLATE")
        val controllerSource = Files.readString(controllerPath)
        val engineSource = Files.readString(enginePath)
        val generatedSource = Files.readString(generatedPath)
        val secondaryStyleSource = Files.readString(secondaryStylePath)
        val utilityDeclarationsSource = Files.readString(utilityDeclarationsPath)
        val presentationModelsSource = Files.readString(presentationModelsPath)
        val cardSource = Files.readString(cardPath)
        val handNoolSource = Files.readString(handNoolPath)

        // The route is recorded as passed only after verifyBuiltInNamespaceDiagnostics returns.
        // The record itself hard-codes zero for the count and empty target lists.
        val diagnosticsEditor = openEditor(project, sourceFile)
        verifyBuiltInNamespaceDiagnostics(project, diagnosticsEditor)
        val diagnosticsSource =
            sourceLocation(evidence, diagnosticsEditor, 0, 0)
        recordRoutePassed(
            evidence,
            NoolProbeRouteEvidence(
                routeId = "nool.builtin-ui-prefix.diagnostics",
                status = "passed",
                method = "diagnostics",
                provider = "XmlUnboundNsPrefixInspection",
                source = diagnosticsSource,
                actualTargets = listOf(),
                expectedTargets = listOf(),
                actualCount = 0,
                ownership = "nool-only",
                details = "The built-in ui prefix produced zero unbound-namespace diagnostics in layered Nool PSI."
            )
        )

        // Starts the performance capture that finalizeSemanticNavigationPerformance completes just
        // before the evidence is written at the end of the hover step.
        captureSemanticNavigationPerformance(
            evidence,
            project,
            sourcePath,
            presentationModelsPath,
            cardNoolPath,
            cardPath
        )

        val csharpReadinessEditor = openEditor(project, csharpFile)
        // Adding 1 skips the opening '[' so the caret sits on the NoolComponent name and not on
        // the bracket.
        val nativeCsharpOffset = semanticOffset(csharpReadinessEditor, "[NoolComponent") + 1
        // Responsiveness is measured on the same editor and offset that the native goto then uses.
        // Both are checked against the same caret context.
        captureActionSystemResponsiveness(
            evidence,
            project,
            csharpReadinessEditor,
            nativeCsharpOffset
        )
        val nativeCsharpTarget = invokeNativeCSharpGotoAndAwait(
            evidence,
            project,
            csharpReadinessEditor,
            nativeCsharpOffset
        )
        // The native goto target is compared through definitionEvidence, with ownership marked
        // native-only. Unlike the routes below, it does not go through recordDefinitionRoute.
        recordRoutePassed(
            evidence,
            definitionEvidence(
                evidence = evidence,
                routeId = "rider.native-csharp.definition",
                hostAction = "GotoDeclaration",
                editor = csharpReadinessEditor,
                offset = nativeCsharpOffset,
                sourceText = "NoolComponent",
                target = nativeCsharpTarget,
                composition = "native-only"
            )
        )

        // Each literal is the bare file name, located in the C# source. The expected target is
        // offset 0 with empty text, so only the file opened is checked.
        listOf(
            Triple("csharp.template-url.definition.nool", sourcePath.fileName.toString(), sourcePath),
            Triple("csharp.style-url.definition.nuss", stylePath.fileName.toString(), stylePath),
            Triple("csharp.theme-url.definition.ntss", themePath.fileName.toString(), themePath)
        ).forEach { (routeId, literal, targetPath) ->
            val editor = openEditor(project, csharpFile)
            val offset = semanticOffset(editor, literal)
            recordDefinitionRoute(
                evidence = evidence,
                project = project,
                id = routeId,
                sourceEditor = editor,
                sourceOffset = offset,
                sourceText = literal,
                expectedTargetName = targetPath.fileName.toString(),
                expectedTargetText = null,
                expected = expectedLocation(evidence, targetPath, 0, "")
            )
        }
        val queryReference = configuredProbeText(
            "NOOL_RIDER_EDITOR_PROBE_QUERY_REFERENCE"
        )
        // Offsets are found in the raw source text, not in an editor. This assumes the editor
        // opened below shows the same text as the file read from disk.
        val queryReferenceStart = semanticOffset(csharpSource, queryReference)
        // Adding 1 skips the '#' so the expected target starts at the reference name itself.
        val templateReferenceStart = semanticOffset(source, "#$queryReference") + 1
        recordDefinitionRoute(
            evidence,
            project,
            "csharp.template-reference-query.definition.nool",
            openEditor(project, csharpFile),
            queryReferenceStart,
            queryReference,
            sourcePath.fileName.toString(),
            queryReference,
            expected = expectedLocation(
                evidence,
                sourcePath,
                templateReferenceStart,
                queryReference
            ),
            caretOffset = 1
        )
        val memberExpressionText = "currentShell.Wide"
        val memberExpressionStart = semanticOffset(source, memberExpressionText)
        // Adding 12 skips the 12 characters of "public bool " (6 + 1 + 4 + 1), so the expected
        // offset lands on Wide inside that declaration.
        val memberDeclarationStart =
            semanticOffset(presentationModelsSource, "public bool Wide => Layout.Wide;") + 12
        // caretOffset 14 is the 13 characters of "currentShell." plus one, which puts the caret
        // one character inside Wide. The hover step below computes the same shift.
        recordDefinitionRoute(
            evidence,
            project,
            "nool.member-expression.definition.csharp",
            openEditor(project, sourceFile),
            memberExpressionStart,
            memberExpressionText,
            presentationModelsPath.fileName.toString(),
            "Wide",
            expected = expectedLocation(
                evidence,
                presentationModelsPath,
                memberDeclarationStart,
                "Wide"
            ),
            caretOffset = 14
        )
        // Adding 34 skips "public readonly InputSignal<bool> " (7 + 9 + 17 + 1), so the offset
        // lands on selected.
        val cardSelectedDeclarationOffset = semanticOffset(
            cardSource,
            "public readonly InputSignal<bool> selected = input(false);"
        ) + 34
        // Adding 1 skips the '[' of the property binding so the offset points at selected in the
        // template.
        val cardSelectedNoolOffset = semanticOffset(handNoolSource, "[selected]") + 1
        // Two targets are expected: the C# declaration itself and the template binding. This is
        // why the route below is marked native-plus-nool.
        val cardSelectedExpectedTargets = listOf(
            expectedLocation(evidence, cardPath, cardSelectedDeclarationOffset, "selected"),
            expectedLocation(evidence, handNoolPath, cardSelectedNoolOffset, "selected")
        )
        val cardEditor = openEditor(project, probeFile(cardPath))
        // Find-usages starts from the declaration offset and is given the expected targets to wait
        // for.
        val cardSelectedUsages = invokeFindUsagesAndAwait(
            evidence,
            project,
            cardEditor,
            cardSelectedDeclarationOffset,
            emptyMap(),
            expectedExactTargets = cardSelectedExpectedTargets
        )
        recordReferencesRoute(
            evidence = evidence,
            routeId = "csharp.input-member.references.composed",
            sourceEditor = cardEditor,
            sourceOffset = cardSelectedDeclarationOffset,
            sourceText = "selected",
            usages = cardSelectedUsages,
            referenceDocuments = emptyMap(),
            ownership = "native-plus-nool",
            expected = cardSelectedExpectedTargets
        )

        // The injection and provider texts come from configuration, so these routes follow
        // whatever the environment names. Each must occur in its file for semanticOffset to place
        // it.
        val tokenInjectionText = configuredProbeText(
            "NOOL_RIDER_EDITOR_PROBE_TOKEN_INJECTION"
        )
        val tokenInjectionStart = semanticOffset(controllerSource, tokenInjectionText)
        val tokenProviderText = configuredProbeText(
            "NOOL_RIDER_EDITOR_PROBE_TOKEN_PROVIDER"
        )
        val tokenProviderStart = semanticOffset(csharpSource, tokenProviderText)
        recordDefinitionRoute(
            evidence,
            project,
            "csharp.injection-usage.definition.provider",
            openEditor(project, probeFile(controllerPath)),
            tokenInjectionStart,
            tokenInjectionText,
            csharpPath.fileName.toString(),
            tokenProviderText,
            expected = expectedLocation(evidence, csharpPath, tokenProviderStart, tokenProviderText),
            caretOffset = tokenInjectionText.substringBeforeLast('.').length + 2
        )
        val engineClassName = configuredProbeText("NOOL_RIDER_EDITOR_PROBE_ENGINE_CLASS")
        // Adding 6 skips "class " so the declaration offset points at the class name.
        val engineDeclarationStart = semanticOffset(engineSource, "class $engineClassName") + 6
        recordDefinitionRoute(
            evidence,
            project,
            "csharp.provider.definition.implementation",
            openEditor(project, csharpFile),
            tokenProviderStart,
            tokenProviderText,
            enginePath.fileName.toString(),
            engineClassName,
            expected = expectedLocation(
                evidence,
                enginePath,
                engineDeclarationStart,
                engineClassName
            ),
            caretOffset = tokenProviderText.substringBeforeLast('.').length + 2
        )
        // Find-usages runs from the engine class name and expects exactly the controller injection
        // site found earlier.
        val engineEditor = openEditor(project, probeFile(enginePath))
        val injectionTarget =
            expectedLocation(evidence, controllerPath, tokenInjectionStart, tokenInjectionText)
        val tokenConsumers = invokeFindUsagesAndAwait(
            evidence,
            project,
            engineEditor,
            engineDeclarationStart,
            emptyMap(),
            expectedExactTargets = listOf(injectionTarget)
        )
        recordReferencesRoute(
            evidence = evidence,
            routeId = "csharp.injectable.references.injection-consumers",
            sourceEditor = engineEditor,
            sourceOffset = engineDeclarationStart,
            sourceText = engineClassName,
            usages = tokenConsumers,
            referenceDocuments = emptyMap(),
            ownership = "nool-only",
            expected = listOf(injectionTarget)
        )

        val generatedExpressionText = configuredProbeText(
            "NOOL_RIDER_EDITOR_PROBE_GENERATED_EXPRESSION"
        )
        // The generated expression is expected to lead back to the authored member expression.
        // authoredExpressionStart repeats the memberExpressionStart search on the same text.
        val generatedExpressionStart =
            semanticOffset(generatedSource, generatedExpressionText)
        val authoredExpressionStart = semanticOffset(source, memberExpressionText)
        recordDefinitionRoute(
            evidence,
            project,
            "csharp.generated.definition.authored",
            openEditor(project, probeFile(generatedPath)),
            generatedExpressionStart,
            generatedExpressionText,
            sourcePath.fileName.toString(),
            memberExpressionText,
            expected = expectedLocation(
                evidence,
                sourcePath,
                authoredExpressionStart,
                memberExpressionText
            ),
            caretOffset = generatedExpressionText.indexOf('@') + 2
        )

        val classEditor = openEditor(project, sourceFile)
        // sharedClassTarget is given the template source, the primary style source and the
        // secondary style sources. The expected target is still placed in stylePath only.
        val classTarget = sharedClassTarget(
            source,
            styleSource,
            listOf(secondaryStyleSource)
        )
        val classToken = classTarget.className
        // This offset comes from the open editor. It is reused below as the expected reference
        // when find-usages runs from the selector.
        val classOffset = semanticOffset(classEditor, classToken)
        recordDefinitionRoute(
            evidence,
            project,
            "nool.class-usage.definition.nuss-selector",
            classEditor,
            classOffset,
            classToken,
            stylePath.fileName.toString(),
            classTarget.declarationText,
            expected = expectedLocation(
                evidence,
                stylePath,
                classTarget.declarationOffset,
                classTarget.declarationText
            )
        )

        // The first token used in the style file is looked up in the theme. tokenDeclaration.first
        // is the declaration offset and .second is its text.
        val token = firstTokenUsage(styleSource)
        val tokenDeclaration = tokenDeclarationTarget(themeSource, token)
        // This editor on the style file is reused for the token, module-use and utility-apply
        // routes. It is not reopened for each one.
        val tokenEditor = openEditor(project, styleFile)
        recordDefinitionRoute(
            evidence,
            project,
            "nuss.token-usage.definition.ntss",
            tokenEditor,
            semanticOffset(tokenEditor, token),
            token,
            themePath.fileName.toString(),
            tokenDeclaration.second,
            expected = expectedLocation(
                evidence,
                themePath,
                tokenDeclaration.first,
                tokenDeclaration.second
            )
        )
        // Both module literals come from configuration. Each is expected to open its target file
        // at offset 0 with empty text.
        listOf(
            Triple(
                "nuss.module-use-unaliased.definition.module",
                configuredProbeText("NOOL_RIDER_EDITOR_PROBE_THEME_MODULE_LITERAL"),
                themePath
            ),
            Triple(
                "nuss.module-use.definition.module",
                configuredProbeText("NOOL_RIDER_EDITOR_PROBE_UTILITIES_MODULE_LITERAL"),
                utilitiesPath
            )
        ).forEach { (routeId, literal, targetPath) ->
            recordDefinitionRoute(
                evidence,
                project,
                routeId,
                tokenEditor,
                semanticOffset(tokenEditor, literal),
                literal,
                targetPath.fileName.toString(),
                null,
                expected = expectedLocation(evidence, targetPath, 0, "")
            )
        }
        val utilityName = "workspace-row"
        val utilityUsageText = "ui.$utilityName"
        // Adding 3 skips the "ui." prefix so the usage offset points at workspace-row.
        val utilityUsageOffset = semanticOffset(styleSource, utilityUsageText) + 3
        // Adding 9 skips "@utility " so the declaration offset points at the utility name.
        val utilityDeclarationOffset = semanticOffset(
            utilityDeclarationsSource,
            "@utility $utilityName"
        ) + 9
        recordDefinitionRoute(
            evidence,
            project,
            "nuss.utility-apply.definition.utility",
            tokenEditor,
            utilityUsageOffset,
            utilityName,
            utilityDeclarationsPath.fileName.toString(),
            utilityName,
            expected = expectedLocation(
                evidence,
                utilityDeclarationsPath,
                utilityDeclarationOffset,
                utilityName
            )
        )
        val utilityEditor = openEditor(project, probeFile(utilityDeclarationsPath))
        // Subtracting 3 moves back to the start of "ui.". The expected usage covers the whole
        // prefixed text, not just the name.
        val utilityUsage = expectedLocation(
            evidence,
            stylePath,
            utilityUsageOffset - 3,
            utilityUsageText
        )
        val utilityUsages = invokeFindUsagesAndAwait(
            evidence,
            project,
            utilityEditor,
            utilityDeclarationOffset,
            emptyMap(),
            expectedExactTargets = listOf(utilityUsage)
        )
        recordReferencesRoute(
            evidence = evidence,
            routeId = "nuss.utility-declaration.references.apply",
            sourceEditor = utilityEditor,
            sourceOffset = utilityDeclarationOffset,
            sourceText = utilityName,
            usages = utilityUsages,
            referenceDocuments = emptyMap(),
            ownership = "nool-only",
            expected = listOf(utilityUsage)
        )
        // Find-usages runs from the selector declaration found earlier, and the expected result is
        // the class usage in the template.
        val selectorEditor = openEditor(project, styleFile)
        val selectorOffset = classTarget.declarationOffset
        val classReference = expectedLocation(evidence, sourcePath, classOffset, classToken)
        val classUsages = invokeFindUsagesAndAwait(
            evidence,
            project,
            selectorEditor,
            selectorOffset,
            emptyMap(),
            expectedExactTargets = listOf(classReference)
        )
        recordReferencesRoute(
            evidence = evidence,
            routeId = "nuss.selector.references.nool-class",
            sourceEditor = selectorEditor,
            sourceOffset = selectorOffset,
            sourceText = classTarget.declarationText,
            usages = classUsages,
            referenceDocuments = emptyMap(),
            ownership = "nool-only",
            expected = listOf(classReference)
        )

        val tokenDeclarationOffset = tokenDeclaration.first
        // Adding 6 skips "token(" so the expected reference points at the token name inside the
        // call.
        val tokenReferenceOffset = semanticOffset(styleSource, "token($token)") + 6
        val tokenReference = expectedLocation(evidence, stylePath, tokenReferenceOffset, token)
        val themeEditor = openEditor(project, themeFile)
        val tokenUsages = invokeFindUsagesAndAwait(
            evidence,
            project,
            themeEditor,
            tokenDeclarationOffset,
            emptyMap(),
            expectedExactTargets = listOf(tokenReference)
        )
        recordReferencesRoute(
            evidence = evidence,
            routeId = "ntss.token-declaration.references.graph",
            sourceEditor = themeEditor,
            sourceOffset = tokenDeclarationOffset,
            sourceText = tokenDeclaration.second,
            usages = tokenUsages,
            referenceDocuments = emptyMap(),
            ownership = "nool-only",
            expected = listOf(tokenReference)
        )

        val hoverEditor = openEditor(project, sourceFile)
        // hoverOffset marks the start of the whole expression and is used for the recorded source
        // span. The caret goes to the shifted hoverNavigationOffset instead.
        val hoverOffset =
            semanticOffset(hoverEditor, memberExpressionText)
        val hoverNavigationOffset = hoverOffset + "currentShell.".length + 1
        // QuickJavaDoc is the platform's Quick Documentation action id. If it is missing, the run
        // stops before the hover.
        val quickDoc = ActionManager.getInstance().getAction(IdeActions.ACTION_QUICK_JAVADOC)
            ?: throw IllegalStateException(
                "Rider's Quick Documentation action is unavailable."
            )
        moveCaretAndInvoke(
            quickDoc,
            hoverEditor,
            hoverNavigationOffset
        )
        // This polls up to 80 times at 125 ms each, about 10 seconds in total, until a popup is
        // active.
        var popupActive = false
        repeat(80) {
            // Popup state is read on the event dispatch thread through invokeAndWait, while the
            // sleep between checks runs on the calling thread.
            ApplicationManager.getApplication().invokeAndWait {
                popupActive = JBPopupFactory.getInstance().isPopupActive
            }
            // Any active popup counts as the documentation popup. Its content is checked only
            // through verifyDocumentationSourceNavigation.
            if (popupActive) {
                val hoverSource = sourceLocation(
                    evidence,
                    hoverEditor,
                    hoverOffset,
                    memberExpressionText.length
                )
                // The target that comes back is used as both the actual and the expected target.
                // The route passes once this call returns.
                val documentationTarget = verifyDocumentationSourceNavigation(
                    project,
                    evidence,
                    hoverEditor,
                    hoverOffset
                )
                recordRoutePassed(
                    evidence,
                    NoolProbeRouteEvidence(
                        routeId = "nool.hover",
                        status = "passed",
                        method = "hover",
                        provider = "QuickDocumentation",
                        source = hoverSource,
                        actualTargets = listOf(documentationTarget),
                        expectedTargets = listOf(documentationTarget),
                        actualCount = 1,
                        ownership = "nool-only",
                        details = "Rider displayed Quick Documentation and its " +
                            "registered source-link handler opened the exact " +
                            "authored definition and caret position."
                    )
                )
                // Performance capture is finalized, and the evidence written, only on this success
                // path.
                finalizeSemanticNavigationPerformance(evidence, project, sourceFile)
                evidence.write()
                log.info("Nool Rider structured route evidence written.")
                // repeat is inline, so this return leaves verifyEditorProviders itself and not
                // just the current iteration.
                return
            }
            Thread.sleep(125)
        }
        // This is reached only if no popup became active in any of the 80 polls. The evidence is
        // then never written.
        throw IllegalStateException(
            "Rider's Quick Documentation action produced no Nool documentation popup."
        )
    }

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
    // Probe checks for documentation source navigation, built-in namespace diagnostics and
    // Action System responsiveness in a live Rider editor.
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
        // Blocks for up to 15,000 ms. The reply is a nullable Hover, so a null reply reaches the
        // empty-markdown branch below.
        val response = semanticServer(project, sourceFile).sendRequestSync(15_000) { server ->
            server.textDocumentService.hover(
                HoverParams(TextDocumentIdentifier(documentUri), Position(line, character))
            )
        }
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
            lspPositionAt(editor.document, NoolReferenceSourceOffsets.caretSymbolOffset(editor.document, ordinaryCSharpOffset))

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
                    scenario = "ordinary C# editor with a 30-second delayed Nool semantic precomputation",
                    delayedSemanticWorkMilliseconds = 30_000,
                    actionUpdateSamples = updateDurationsNanoseconds.size,
                    maximumActionUpdateMilliseconds = maximumUpdateMilliseconds,
                    actionRouting = routing,
                    gotoStrategy = goToStrategy,
                    findUsagesStrategy = findUsagesStrategy,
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

    /*
     * Drives the IDE's go-to-definition against a semantic language server and checks that a published
     * workspace snapshot is reused while warm and rebuilt exactly once after an edit.
     * captureSemanticNavigationPerformance waits for a prewarmed status, runs several navigations
     * through measureSemanticNavigation, edits and then restores the source, and asserts on revision
     * counters, build counters and trace shapes. Each measurement records the request ids already
     * visible before it acts, so the new request's trace can be told apart from older ones. The edit
     * and restore steps must run in order, because each step's expected revision is the previous one
     * plus one.
     */
    /**
     * Runs the full warm, edit and restore sequence and records one performance evidence entry,
     * failing with the whole assertion map if any check is false; the finally block puts the edited
     * source back even when a check throws.
     */
    private fun captureSemanticNavigationPerformance(
            evidence: NoolRiderProbeEvidence,
            project: Project,
            sourcePath: Path,
            memoryNavigationPath: Path,
            secondSourcePath: Path,
            fileSystemNavigationPath: Path
    ) {
            val sourceFile = probeFile(sourcePath)
            val server = semanticServer(project, sourceFile)
            // The first navigation must start from a fully published graph (requested equals published,
            // at least 100 types, at least 6 modules, one retained snapshot); otherwise the warm timings
            // would include a build.
            val beforeFirstNavigation = awaitSemanticStatus(
                    server,
                    "published prewarmed Workspace Graph"
            ) { status ->
            status.requestedRevision == status.publishedRevision &&
                            status.loadedTypeCount >= 100 &&
                            status.activeModuleCount >= 6 &&
                            status.retainedSnapshotCount == 1
        }
            // Only the exact value "1" counts as dirty; a dirty start makes the
            // workspaceSnapshotWasClean assertion false.
            val dirtyAtStart = System.getenv("NOOL_RIDER_EDITOR_PROBE_WORKSPACE_DIRTY") == "1"

            // The offset adjustment of 14 is added to the anchor's offset; if that offset is the
            // anchor's first character, then, because "currentShell." is 13 characters, the caret lands
            // on the second character of "Wide".
            val firstNavigation = measureSemanticNavigation(
                    evidence, project, server, "warm", sourcePath, "currentShell.Wide", 14,
                    memoryNavigationPath, "Wide"
            )
            val repeatedNavigation = measureSemanticNavigation(
                    evidence, project, server, "repeated-warm", sourcePath, "currentShell.Wide", 14,
                    memoryNavigationPath, "Wide"
            )
            // A different source file with no offset adjustment; the assertions later require that it
            // shares the first navigation's revision and build count.
            val secondSourceNavigation = measureSemanticNavigation(
                    evidence, project, server, "second-source", secondSourcePath, "selected()",
                    expectedTargetPath = fileSystemNavigationPath, expectedTargetText = "selected"
            )

            val sourceEditor = openEditor(project, sourceFile)
            val originalSource = sourceEditor.document.text
            // The revision and request ids captured here are the baseline for the edit: the dirty trace
            // is searched only among requests that are not in this set.
            val beforeEditRevision = secondSourceNavigation.status.requestedRevision
            val beforeEditRequestIds = secondSourceNavigation.status.recentTraceEvents
                    .map(NoolProbeSemanticTraceEvent::requestId)
                    .toSet()
            try {
                    // Appending one space is the single authored edit; the wait below requires the revision
                    // to rise by exactly one while the build count stays unchanged, so the invalidation must
                    // not build by itself.
                    replaceEditorText(project, sourceEditor, originalSource + " ")
                    val invalidatedStatus = awaitSemanticStatus(
                            server,
                            "single authored edit invalidation"
                    ) { status ->
                            status.requestedRevision == beforeEditRevision + 1 &&
                                    status.buildCount == secondSourceNavigation.status.buildCount
                    }

                    val dirtyNavigation = measureSemanticNavigation(
                            evidence, project, server, "after-single-edit", sourcePath, "currentShell.Wide", 14,
                            memoryNavigationPath, "Wide"
                    )
                    // After the navigation, published has caught up with requested and exactly one build was
                    // added; for example, revision R and B builds become R+1 and B+1.
                    check(dirtyNavigation.status.requestedRevision == beforeEditRevision + 1)
                    check(dirtyNavigation.status.publishedRevision == beforeEditRevision + 1)
                    check(dirtyNavigation.status.buildCount == secondSourceNavigation.status.buildCount + 1)
                    check(dirtyNavigation.status.retainedSnapshotCount == 1)
                    // This may be null if no new request shows the dirty trace; the
                    // editedTraceBuiltExactlyOnce assertion then compares null and fails.
                    val dirtyTiming = completedDirtyDefinitionRequest(
                            dirtyNavigation.status.recentTraceEvents,
                            beforeEditRequestIds
                    )

                    // Restoring the original text is a second edit, so the revision moves on again: R+1
                    // becomes R+2.
                    replaceEditorText(project, sourceEditor, originalSource)
                    val pairedInvalidation = awaitSemanticStatus(
                            server,
                            "restored authored source invalidation"
                    ) { status ->
                            status.requestedRevision == dirtyNavigation.status.requestedRevision + 1
                    }
                    // The result is discarded; this navigation only makes the server publish the restored
                    // revision, which the wait below then confirms.
                    measureSemanticNavigation(
                            evidence,
                            project,
                            server,
                            "restore-publication",
                            sourcePath,
                            "currentShell.Wide",
                            14,
                            memoryNavigationPath,
                            "Wide"
                    )
                    // Expects the restored revision to be published with one more build than the dirty
                    // navigation, so the edit and the restore cost one build each.
                    val restoredNavigation = awaitSemanticStatus(
                            server,
                            "restored authored source publication"
                    ) { status ->
                            status.requestedRevision == pairedInvalidation.requestedRevision &&
                                    status.publishedRevision == pairedInvalidation.requestedRevision &&
                                    status.buildCount == dirtyNavigation.status.buildCount + 1 &&
                                    status.retainedSnapshotCount == 1
                    }

                    // A linked map keeps the assertions in insertion order, both in the failure message and
                    // in the recorded evidence.
                    val assertions = linkedMapOf(
                            "workspaceSnapshotWasClean" to !dirtyAtStart,
                            "warmNavigationUsedPublishedSnapshot" to (
                                    beforeFirstNavigation.requestedRevision == beforeFirstNavigation.publishedRevision &&
                                            firstNavigation.status.buildCount == beforeFirstNavigation.buildCount
                                    ),
                            "repeatedNavigationDidNotRebuild" to
                                    (repeatedNavigation.status.buildCount == firstNavigation.status.buildCount),
                            "multipleSourceFilesSharedRevision" to (
                                    secondSourceNavigation.status.requestedRevision ==
                                            firstNavigation.status.requestedRevision &&
                                            secondSourceNavigation.status.buildCount == firstNavigation.status.buildCount
                                    ),
                            "singleEditInvalidatedExactlyOneRevision" to
                                    isSettledSingleRevisionTransition(
                                            invalidatedStatus, beforeEditRevision, secondSourceNavigation.status.buildCount
                                    ),
                            "firstRequestAfterEditBuiltOnce" to
                                    (dirtyNavigation.status.buildCount == secondSourceNavigation.status.buildCount + 1),
                            "oneSnapshotWasRetained" to
                                    (dirtyNavigation.status.retainedSnapshotCount == 1),
                            "warmRiderActionStayedResponsive" to
                                    (firstNavigation.riderActionMilliseconds < 1_500 &&
                                            repeatedNavigation.riderActionMilliseconds < 1_500 &&
                                            secondSourceNavigation.riderActionMilliseconds < 1_500),
                            "warmServerRequestStayedResponsive" to
                                    (firstNavigation.serverRequestMilliseconds < 250 &&
                                            repeatedNavigation.serverRequestMilliseconds < 250 &&
                                            secondSourceNavigation.serverRequestMilliseconds < 250),
                            "warmTraceUsedPublishedSnapshot" to
                                    (firstNavigation.traceEvents == WARM_DEFINITION_TRACE &&
                                            repeatedNavigation.traceEvents == WARM_DEFINITION_TRACE &&
                                            secondSourceNavigation.traceEvents == WARM_DEFINITION_TRACE),
                            "editedTraceBuiltExactlyOnce" to
                                    (dirtyTiming?.traceEvents == DIRTY_DEFINITION_TRACE)
                    )
                    check(assertions.values.all { it }) {
                            "Rider semantic performance assertions failed: $assertions"
                    }

                    // When no dirty trace was found, an empty trace list is recorded in its place.
                    evidence.recordSemanticPerformance(
                            NoolProbeSemanticPerformanceEvidence(
                                    "nool.member-expression.definition.csharp",
                                    dirtyAtStart,
                                    beforeFirstNavigation,
                            firstNavigation,
                            repeatedNavigation,
                            secondSourceNavigation,
                            invalidatedStatus,
                            dirtyNavigation,
                            dirtyTiming?.traceEvents ?: emptyList(),
                            restoredNavigation,
                            null,
                            null,
                            assertions
                    )
            )

                    log.info(
                            "Nool Rider semantic performance passed: " +
                                    "warm=${firstNavigation.riderActionMilliseconds}ms/" +
                                    "${firstNavigation.serverRequestMilliseconds}ms, " +
                                    "repeated=${repeatedNavigation.riderActionMilliseconds}ms/" +
                                    "${repeatedNavigation.serverRequestMilliseconds}ms, " +
                                    "second=${secondSourceNavigation.riderActionMilliseconds}ms/" +
                                    "${secondSourceNavigation.serverRequestMilliseconds}ms, " +
                                    "builds=${beforeFirstNavigation.buildCount}->" +
                                    "${restoredNavigation.buildCount}."
                    )
            } finally {
                    // The comparison skips the replacement when the text already matches, which avoids
                    // creating another revision after a successful restore.
                    if (sourceEditor.document.text != originalSource) {
                            replaceEditorText(project, sourceEditor, originalSource)
                    }
            }
    }

    /**
     * Opens the source, triggers the goto action at the anchor plus adjustment, and waits for the
     * server to finish a request it had not seen before; the Rider-side action time and the
     * server-side request timings are returned together with the matching status.
     */
    private fun measureSemanticNavigation(
            evidence: NoolRiderProbeEvidence,
            project: Project,
            server: LspServer,
            label: String,
            sourcePath: Path,
            sourceAnchor: String,
            sourceOffsetAdjustment: Int = 0,
            expectedTargetPath: Path,
            expectedTargetText: String
    ): NoolProbeNavigationPerformance {
            val sourceFile = probeFile(sourcePath)
            val editor = openEditor(project, sourceFile)
            val sourceOffset = semanticOffset(editor, sourceAnchor)
            // Waits until no build is in flight and the requested revision is published before collecting
            // the ids, so that a request still finishing from an earlier step is not later taken as this
            // step's request.
            val previousRequestIds = awaitSemanticStatus(
                    server, "$label previous semantic requests"
            ) { status -> isSettledStatus(status) }
                    .recentTraceEvents
                    .map(NoolProbeSemanticTraceEvent::requestId)
                    .toSet()
            // The project's eligibility cache is cleared before each measured action, so every
            // measurement starts from the same cache state.
            NoolSemanticRouteEligibilityCache.getInstance(project).invalidate()

            // It stays -1 if the goto callback never reports a duration.
            var riderActionMilliseconds = -1L
            invokeGotoAndAwait(
                    evidence,
                    project,
                    editor,
                    sourceOffset + sourceOffsetAdjustment,
                    expectedTargetPath.fileName.toString(),
                    expectedTargetText
            ) { duration -> riderActionMilliseconds = duration }
            // Completion requires both an idle server and at least one trace event whose request id is
            // new since the snapshot taken above.
            val completedStatus = awaitSemanticStatus(
                    server, "$label semantic publication"
            ) { status ->
                    isSettledStatus(status) && status.recentTraceEvents.any { event ->
                            event.requestId !in previousRequestIds
                    }
            }
            val completedTiming = completedDefinitionRequest(
                    completedStatus.recentTraceEvents, previousRequestIds
            ) ?: error("Rider $label navigation did not retain its completed semantic trace.")
            // The status is narrowed to the one completed request: its id and timings replace the
            // status's own values, and the definition URI is set to this source.
            val exactStatus = completedStatus.copy(
                    lastDefinitionRequestId = completedTiming.requestId,
                    lastDefinitionUri = sourcePath.toUri().toString(),
                    lastDefinitionRequestMilliseconds = completedTiming.requestMilliseconds,
                    lastDefinitionQueryMilliseconds = completedTiming.queryMilliseconds
            )
            check(exactStatus.lastDefinitionUri?.endsWith(sourcePath.fileName.toString(), ignoreCase = true) == true) {
                    "Rider $label navigation status belongs to ${exactStatus.lastDefinitionUri}, not $sourcePath."
            }
            return NoolProbeNavigationPerformance(
                    label = label,
                    sourcePath = sourceLocation(evidence, editor, sourceOffset, sourceAnchor.length).path,
                    riderActionMilliseconds = riderActionMilliseconds,
                    serverRequestMilliseconds = completedTiming.requestMilliseconds,
                    serverQueryMilliseconds = completedTiming.queryMilliseconds,
                    traceEvents = completedTiming.traceEvents,
                    status = exactStatus
            )
    }

    /**
     * Returns the first completed request whose id is not in previousRequestIds, in the order
     * completedDefinitionRequests yields them, or null if there is none.
     */
    internal fun completedDefinitionRequest(
            recentTraceEvents: List<NoolProbeSemanticTraceEvent>,
            previousRequestIds: Set<String>
    ): CompletedDefinitionRequest? = completedDefinitionRequests(recentTraceEvents, previousRequestIds).firstOrNull()

    /**
     * Like completedDefinitionRequest, but it skips new requests until one whose trace equals the
     * dirty build sequence.
     */
    internal fun completedDirtyDefinitionRequest(
            recentTraceEvents: List<NoolProbeSemanticTraceEvent>,
            previousRequestIds: Set<String>
    ): CompletedDefinitionRequest? = completedDefinitionRequests(recentTraceEvents, previousRequestIds)
            .firstOrNull { timing ->
                    timing.traceEvents == DIRTY_DEFINITION_TRACE
            }

    /*
     * Drives and checks the Nool language server from inside Rider: it finds the running Nool server
     * for a source file, polls that server's workspace semantic status through a custom request, and
     * copies the status and trace events into probe-side records. Definition requests are recognised
     * by matching each request's trace events against a warm pattern (snapshot hit) or a dirty pattern
     * (snapshot miss, then a build). Their timings come from the UTC timestamps on
     * those events. Editor edits go through a write command on the UI thread and are committed to PSI.
     * Probe inputs are read from environment variables and resolved to local virtual files.
     */

    /**
     * Request ids already in previousRequestIds are skipped, so repeated calls report only new
     * requests; groupBy keeps each request's events in their list order, which is the order the
     * pattern comparison relies on.
     */
    private fun completedDefinitionRequests(
        recentTraceEvents: List<NoolProbeSemanticTraceEvent>,
        previousRequestIds: Set<String>,
    ): List<CompletedDefinitionRequest> =
        recentTraceEvents
            .filter { it.requestId !in previousRequestIds }
            .groupBy { it.requestId }
            .mapNotNull { (requestId, events) ->
                val traceEvents = events.map { it.event }
                if (traceEvents != WARM_DEFINITION_TRACE && traceEvents != DIRTY_DEFINITION_TRACE) return@mapNotNull null
                // For a matching trace, the first event is the request start and the last is the
                // response, so their difference is the total request time.
                val requested = events.first()
                val completed = events.last()
                val queryStarted = events.first { it.event == "query started" }
                val queryFinished = events.first { it.event == "query finished" }
                CompletedDefinitionRequest(
                    requestId,
                    elapsedMilliseconds(requested, completed),
                    elapsedMilliseconds(queryStarted, queryFinished),
                    traceEvents,
                )
            }

    /**
     * Accepts exactly one revision step with no build running: either the revision was only
     * requested (published and build count unchanged) or it was built and published with exactly
     * one extra build. Example: previous revision 4 with 2 builds; requested 5, published 5,
     * builds 3 passes; requested 5, published 4, builds 2 passes; requested 6 fails.
     */
    internal fun isSettledSingleRevisionTransition(
        status: NoolProbeWorkspaceSemanticStatus,
        previousRevision: Long,
        previousBuildCount: Int,
    ): Boolean {
        val nextRevision = previousRevision + 1
        val invalidatedWithoutBuild = status.publishedRevision == previousRevision &&
            status.buildCount == previousBuildCount
        val automaticallyPublished = status.publishedRevision == nextRevision &&
            status.buildCount == previousBuildCount + 1
        return !status.buildInFlight &&
            status.requestedRevision == nextRevision &&
            (invalidatedWithoutBuild || automaticallyPublished)
    }

    private fun elapsedMilliseconds(started: NoolProbeSemanticTraceEvent, completed: NoolProbeSemanticTraceEvent): Long {
        val start = Instant.parse(started.timestampUtc)
        val end = Instant.parse(completed.timestampUtc)
        // Clamped at zero, so out-of-order timestamps give 0 rather than a negative duration.
        return Duration.between(start, end).toMillis().coerceAtLeast(0)
    }

    /**
     * Takes the first running server from the Nool provider that supports the file, and fails
     * rather than returning null when there is none.
     */
    private fun semanticServer(project: Project, sourceFile: VirtualFile): LspServer =
        LspServerManager.getInstance(project)
            .getServersForProvider(NoolLspServerSupportProvider::class.java)
            .firstOrNull { server -> server.state == LspServerState.Running && server.descriptor.isSupportedFile(sourceFile) }
            ?: error("Rider has no running Nool Language Server for ${sourceFile.path}.")

    private fun finalizeSemanticNavigationPerformance(
        evidence: NoolRiderProbeEvidence,
        project: Project,
        sourceFile: VirtualFile,
    ) {
        val servers = LspServerManager.getInstance(project)
            .getServersForProvider(NoolLspServerSupportProvider::class.java)
            .filter { it.state == LspServerState.Running && it.descriptor.isSupportedFile(sourceFile) }
        // Exactly one running server must claim the file; zero or duplicates fail before any
        // waiting.
        check(servers.size == 1) { "Rider started ${servers.size} Nool Language Servers for one consumer workspace." }
        // Settled means no build is running and the published revision has caught up with the
        // requested one.
        val finalStatus = awaitSemanticStatus(servers.single(), "shared semantic revision after all graph routes") { status ->
            !status.buildInFlight && status.publishedRevision == status.requestedRevision
        }
        evidence.finalizeSemanticPerformance(finalStatus, servers.size)
    }

    // Polls the server status every 125 ms, 240 times, ignoring failed requests.
    private fun awaitSemanticStatus(
        server: LspServer,
        description: String,
        predicate: (NoolProbeWorkspaceSemanticStatus) -> Boolean,
    ): NoolProbeWorkspaceSemanticStatus {
        // The 30 seconds in the error counts only the sleeps; each sync request can block for up
        // to 3,000 ms more, so the real wait can be longer.
        repeat(240) {
            // runCatching turns a timeout, a missing Nool service or a result of another type into
            // null, so that attempt just retries.
            val status = runCatching {
                server.sendRequestSync(3_000) { languageServer: LanguageServer ->
                    statusOf(languageServer)
                } as NoolServerStatus
            }.getOrNull()?.workspaceSemantic?.let(::semanticStatus)
            if (status != null && predicate(status)) return status
            Thread.sleep(125)
        }
        error("Rider did not observe $description within 30 seconds.")
    }

    /**
     * Copies every field in the same order, and trace events keep their server order, which
     * completedDefinitionRequests depends on.
     */
    private fun semanticStatus(status: NoolWorkspaceSemanticStatus): NoolProbeWorkspaceSemanticStatus =
        NoolProbeWorkspaceSemanticStatus(
            status.requestedRevision,
            status.publishedRevision,
            status.buildCount,
            status.retainedSnapshotCount,
            status.buildInFlight,
            status.lastBuildMilliseconds,
            status.lastBuildAllocatedBytes,
            status.lastDefinitionRequestId,
            status.lastDefinitionUri,
            status.lastDefinitionRequestMilliseconds,
            status.lastDefinitionQueryMilliseconds,
            status.recentTraceEvents.map { event ->
                NoolProbeSemanticTraceEvent(
                    event.event,
                    event.requestId,
                    event.timestampUtc,
                )
            },
            status.loadedTypeCount,
            status.activeModuleCount,
        )

    private fun replaceEditorText(project: Project, editor: Editor, text: String) {
        // invokeAndWait blocks the calling thread until the write on the UI thread finishes, and
        // the commit brings PSI in line with the new text before returning.
        ApplicationManager.getApplication().invokeAndWait {
            WriteCommandAction.runWriteCommandAction(project) {
                editor.document.setText(text)
                PsiDocumentManager.getInstance(project).commitDocument(editor.document)
            }
        }
    }

    /**
     * Unset and blank values both count as missing; the path is made absolute and normalised.
     */
    private fun configuredProbePath(environmentVariable: String): Path =
        System.getenv(environmentVariable)
            ?.takeIf { it.isNotBlank() }
            ?.let { Path.of(it).toAbsolutePath().normalize() }
            ?: error("$environmentVariable is missing.")

    private fun configuredProbeText(environmentVariable: String): String =
        System.getenv(environmentVariable)?.takeIf { it.isNotBlank() }
            ?: error("$environmentVariable is missing.")

    /**
     * Backslashes become forward slashes for the VFS lookup, and the refresh lets a file created
     * on disk after VFS start be found.
     */
    private fun probeFile(path: Path): VirtualFile =
        LocalFileSystem.getInstance().refreshAndFindFileByPath(path.toString().replace('\\', '/'))
            ?: error("Rider editor probe source was not found: $path")

    // Picks the first class named in a Nool class attribute that has exactly one NUSS declaration
    // shared by the authored sources.
    private fun sharedClassTarget(
        noolSource: String,
        nussSource: String,
        siblingStyleSources: List<String>,
    ): NoolClassSelectorProbeTarget =
        Regex("""\bclass\s*=\s*"([^"]+)"""")
            .findAll(noolSource)
            .flatMap { match -> match.groupValues[1].splitToSequence(' ') }
            .filter { it.isNotBlank() }
            .distinct()
            .mapNotNull { candidate -> sharedClassTargetFor(nussSource, siblingStyleSources, candidate) }
            .firstOrNull()
            ?: error("The Rider probe found no class with exactly one NUSS declaration shared by the authored sources.")


    /*
     * Drives an IDE instance to check that go-to-declaration from style, token and C# sources lands on
     * the right targets. Regex helpers find declaration and usage offsets in raw source text. Editor
     * and window helpers poll on a background thread, do their UI work on the event thread through
     * invokeAndWait, and sleep between tries. expectedLocation checks a computed offset against the
     * document under a read action. recordDefinitionRoute runs the navigation, compares the result
     * with an expected location when one is given, and records the route as passed.
     */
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
            SwingUtilities.isDescendingFrom(focusOwner, contentComponent)
    }

    private fun semanticOffset(editor: Editor, text: String): Int = semanticOffset(editor.document.text, text)
    /**
     * Returns the first occurrence only. A later occurrence of the same text cannot be targeted
     * this way.
     */
    private fun semanticOffset(source: String, text: String): Int =
        source.indexOf(text).takeIf { it >= 0 } ?: error("The Rider probe source has no semantic target '$text'.")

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
        expectedTargetText: String?,
        actionResultComposition: String = "nool-only",
        expected: NoolProbeLocation? = null,
        caretOffset: Int = 0,
    ) {
        // The caret goes to sourceOffset plus caretOffset, so it can land
        // inside the source text, while the recorded source still starts at sourceOffset.
        val actualTarget = invokeGotoAndAwait(
            evidence,
            project,
            sourceEditor,
            sourceOffset + caretOffset,
            expectedTargetName,
            expectedTargetText,
        )
        // The comparison runs only when the caller supplies an expected target.
        expected?.let { expectedTarget ->
            check(actualTarget == expectedTarget) {
                "Rider route $id resolved $actualTarget instead of the independently " +
                    "computed $expectedTarget."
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
                expected ?: actualTarget,
            ),
        )
    }


    /**
     * Drives Rider's standard navigation actions against open editors, polls the resulting editor
     * state until the expected destination appears, and turns what it finds into route evidence. Its
     * only field is the logger, so each call works only from the editors, project and evidence object
     * passed in.
     */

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
     * Works out the expected usages, checks that the usages have the required ownership, and only
     * then records the route as passed, so any failed check throws before anything is recorded.
     */
    private fun recordReferencesRoute(
        evidence: NoolRiderProbeEvidence,
        routeId: String,
        sourceEditor: Editor,
        sourceOffset: Int,
        sourceText: String,
        usages: NoolProbeUsageResult,
        referenceDocuments: Map<String, String>,
        ownership: String,
        expected: List<NoolProbeLocation> = emptyList()
    ) {
        // Exact targets, when given, must each be present in usages.locations and are kept as they
        // are. Otherwise each (file name, usage text) pair picks the first location whose file
        // name matches, ignoring case, and whose text matches exactly. For example, "Foo.cs" to
        // "Bar" matches a location at ".../foo.cs" with text "Bar".
        val expectedTargets = if (expected.isNotEmpty()) {
            expected.onEach { exactTarget ->
                check(exactTarget in usages.locations) {
                    "Rider probe could not serialize exact usage $exactTarget for $routeId."
                }
            }
        } else {
        referenceDocuments.map { (fileName, usageText) ->
            usages.locations.firstOrNull {
                // substringAfterLast returns the whole path when it has no '/', so a bare file
                // name still compares correctly.
                it.path.substringAfterLast('/').equals(fileName, true) && it.text == usageText
            } ?: error("Rider probe could not serialize exact usage '$usageText' in $fileName for $routeId.")
        }
        }
        // For "native-plus-nool", a C# usage is required only when some expected target is a .cs
        // file, but a .nool usage is always required.
        if (ownership == "native-plus-nool") {
            if (expectedTargets.any { it.path.endsWith(".cs", true) }) {
                check(usages.locations.any { it.path.endsWith(".cs", true) }) {
                    "Rider probe route $routeId did not retain its expected native C# usage."
                }
            }
            check(usages.locations.any { it.path.endsWith(".nool", true) }) {
                "Rider probe route $routeId did not append a Nool usage."
            }
        }
        val source = sourceLocation(evidence, sourceEditor, sourceOffset, sourceText.length)
        recordRoutePassed(
            evidence,
            NoolProbeRouteEvidence(
                routeId, "passed", "references", "FindUsages", source, expectedTargets,
                usages.locations, usages.count, ownership,
                when (usages.hostSurface) {
                    "usage-view" -> "Rider Usage View exposed ${usages.count} exact file-backed usage result(s)."
                    "direct-navigation" -> "Rider Find Usages navigated directly to the single exact file-backed usage result."
                    else -> error("Unknown Rider usage host surface '${usages.hostSurface}'.")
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
        val goto = ActionManager.getInstance().getAction(IdeActions.ACTION_GOTO_DECLARATION)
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
                    // The destination is matched by file name only, ignoring case, so a file with
                    // the same name in another directory also counts.
                    val expectedEditor = selected?.equals(expectedFileName, true) == true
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
        val goto = ActionManager.getInstance().getAction(IdeActions.ACTION_GOTO_DECLARATION)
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

    /*
     * Runs the IDE's Find Usages action on an editor offset or on a whole file and polls the project's
     * selected usage view until its usages match the expected targets. Usages are turned into probe
     * locations through the evidence object and checked three ways: by file name and text, by exact
     * location, and for the absence of generated .nool.g.cs results. A match returns a result tagged
     * "usage-view". When one target is expected, a direct jump to that usage also counts and returns
     * "direct-navigation". Otherwise, after the polling budget runs out, it throws with what was
     * observed.
     */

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
        val findUsages = ActionManager.getInstance().getAction(IdeActions.ACTION_FIND_USAGES)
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
            val locations = usageView?.let(::serializedLocations) ?: emptyList()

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
    /**
     * Holds no state apart from the logger, and every member is private.
     */
    /**
     * Returns the landed location only when exactly one expectation can be checked: a single
     * expected location, or else a single file-name-to-text entry. Any failed check leaves the
     * result null.
     */
    private fun selectedSingleUsageNavigation(
        evidence: NoolRiderProbeEvidence,
        project: Project,
        sourceFilePath: String,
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
                file.path.equals(sourceFilePath, ignoreCase = true) &&
                sourceCaretOffset in targetRange.startOffset..targetRange.endOffset
            ) {
                return@invokeAndWait
            }
            val location = evidence.location(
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
        val position = lspPositionAt(editor.document, requestOffset)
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
    private fun LanguageServer.verifyAttachmentStatus(): CompletableFuture<NoolServerStatus> =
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
            this,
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
            this,
            edit.status.requestedRevision,
            edit.status.buildCount,
        )

    /**
     * Used only by file-level Find Usages, which logs how the target and wrapper action were
     * resolved.
     */


    /*
     * Supplies predicates and small helpers for a probe that times semantic navigation against the
     * Nool language server. A status counts as settled when no build is running and the published
     * revision equals the requested one. Other helpers turn regex matches into offset and name pairs,
     * and pick a class selector that is declared only once.
     */
    data class CompletedDefinitionRequest(
        val requestId: String,
        val requestMilliseconds: Long,
        val queryMilliseconds: Long,
        val traceEvents: List<String>,
    )

    internal data class NoolClassSelectorProbeTarget(
        val className: String,
        val declarationOffset: Int,
        val declarationText: String,
    )

    private data class NoolModuleDirectiveTarget(
        val path: Path,
        val literal: String,
        val sourceOffset: Int,
    )

    private fun measureSemanticNavigationAlwaysTrue(status: NoolProbeWorkspaceSemanticStatus): Boolean = true

    private fun measureSemanticNavigationIdle(
        previousRequestIds: Set<String>,
        candidate: NoolProbeWorkspaceSemanticStatus,
    ): Boolean {
        // Trace events are scanned for a new completed definition request only after any build has
        // finished and the published revision has caught up.
        if (candidate.buildInFlight) {
            return false
        }
        if (candidate.requestedRevision != candidate.publishedRevision) {
            return false
        }

        return completedDefinitionRequest(candidate.recentTraceEvents, previousRequestIds) != null
    }

    private fun isNewTraceEvent(
        previousRequestIds: Set<String?>,
        event: NoolProbeSemanticTraceEvent,
    ): Boolean = event.requestId !in previousRequestIds

    private fun measureSemanticNavigationRecordDuration(
        riderActionMilliseconds: Ref.LongRef,
        duration: Long,
    ) {
        riderActionMilliseconds.element = duration
    }

    private fun isSettledStatus(status: NoolProbeWorkspaceSemanticStatus): Boolean =
        !status.buildInFlight && status.requestedRevision == status.publishedRevision

    /**
     * The cast requires a NoolLsp4jServer; any other LanguageServer throws ClassCastException.
     */
    private fun statusOf(languageServer: LanguageServer): CompletableFuture<*> {
        return (languageServer as NoolLsp4jServer).status()
    }

    /**
     * This is true only after the edit's rebuild has finished: both revisions equal the pre-edit
     * requested revision, exactly one build ran since afterEdit (7 becomes 8), and one snapshot is
     * retained.
     */
    private fun captureSemanticNavigationPerformanceCheck(
        before: NoolProbeWorkspaceSemanticStatus,
        afterEdit: NoolProbeNavigationPerformance,
        status: NoolProbeWorkspaceSemanticStatus,
    ): Boolean =
        status.requestedRevision == before.requestedRevision &&
            status.publishedRevision == before.requestedRevision &&
            status.buildCount == afterEdit.status.buildCount + 1 &&
            status.retainedSnapshotCount == 1 &&
            !status.buildInFlight

    private fun sharedClassTargetFor(
        nussSource: String,
        siblingStyleSources: List<String>,
        candidate: String,
    ): NoolClassSelectorProbeTarget? {
        val declarations = classSelectorDeclarations(nussSource, candidate)
        // singleOrNull rejects both zero and several declarations, so the chosen target is
        // unambiguous.
        val declaration = declarations.singleOrNull() ?: return null
        if (siblingStyleSources.any { classSelectorDeclarations(it, candidate).isNotEmpty() }) {
            return null
        }
        return NoolClassSelectorProbeTarget(candidate, declaration.first, declaration.second)
    }

    /**
     * The offset skips the first matched character, and the name comes from the argument.
     */
    private fun classNameDeclaration(className: String, match: MatchResult): Pair<Int, String> =
        (match.range.first + 1) to className

    private fun suffixDeclaration(suffix: String, match: MatchResult): Pair<Int, String> =
        (match.range.first + 1) to suffix

    private fun tokenDeclarationStart(match: MatchResult): Pair<Int, String> =
        match.range.first to match.value

    /**
     * This gives the start of a leaf that ends where the match ends; a match over 10..19 with a
     * 4-character leaf yields 16.
     */
    private fun tokenDeclarationLeaf(leaf: String, match: MatchResult): Pair<Int, String> =
        (match.range.last - leaf.length + 1) to leaf

    private fun metadataLiteralGroup(match: MatchResult): String = match.groupValues[1]

    private fun sharedClassTargetSplit(match: MatchResult): Sequence<String> {
        // A leading whitespace run in group 1 yields an empty first token.
        val classTokens = match.groupValues[1].split(Regex("\\s+")).asSequence()
        return classTokens
    }
}
