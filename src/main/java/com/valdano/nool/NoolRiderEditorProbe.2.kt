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
package com.valdano.nool

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopupFactory
import java.nio.file.Files

@Suppress("UnstableApiUsage")
object NoolRiderEditorProbe {
    /**
     * Used only once, to log the success message after the evidence file has been written.
     */
    private val log = Logger.getInstance(NoolRiderEditorProbe::class.java)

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
                method = "GotoDeclaration",
                sourceEditor = csharpReadinessEditor,
                sourceOffset = nativeCsharpOffset,
                sourceText = "NoolComponent",
                actual = nativeCsharpTarget,
                ownership = "native-only"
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
                routeId = routeId,
                sourceEditor = editor,
                sourceOffset = offset,
                sourceText = literal,
                resultFragment = targetPath.fileName.toString(),
                provider = null,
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
            expectedTargets = cardSelectedExpectedTargets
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
            expectedTargets = listOf(injectionTarget)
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
            expectedTargets = listOf(utilityUsage)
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
            expectedTargets = listOf(classReference)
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
            expectedTargets = listOf(tokenReference)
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
        val quickDoc = ActionManager.getInstance().getAction("QuickJavaDoc")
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
}
