// Example host runner (stand-in for the IDE): the editor jobs it drives, by name.
package noolhost

import com.google.gson.JsonParser
import com.intellij.codeInsight.highlighting.HighlightErrorFilter
import com.intellij.codeInspection.InspectionSuppressor
import com.intellij.html.impl.providers.HtmlAttributeValueProvider
import com.intellij.lang.ASTNode
import com.intellij.lang.xml.XMLLanguage
import com.intellij.lang.xml.XmlFoldingBuilder
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.model.Pointer
import com.intellij.notification.Notifications
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.colors.ColorSettingsPage
import com.intellij.openapi.project.Project
import com.intellij.platform.backend.documentation.DocumentationLinkHandler
import com.intellij.platform.backend.documentation.DocumentationResult
import com.intellij.platform.backend.documentation.DocumentationTarget
import com.intellij.platform.backend.documentation.LinkResolveResult
import com.intellij.platform.backend.presentation.TargetPresentation
import com.intellij.psi.PsiErrorElement
import com.intellij.psi.PsiManager
import com.intellij.psi.xml.XmlAttribute
import com.intellij.psi.xml.XmlTag
import com.intellij.psi.xml.XmlTokenType
import com.valdano.nool.NoolLifecycleHistory
import com.valdano.nool.NoolProjectSettings
import com.valdano.nool.NoolRouteEligibility
import com.valdano.nool.NoolSemanticRouteEligibilityCache
import com.valdano.nool.lspPositionAt
import java.awt.Component
import java.awt.Container
import java.awt.EventQueue
import java.io.File
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JTextField

private fun ASTNode.all(): List<ASTNode> = listOf(this) + getChildren().flatMap { it.all() }

val editorJobs: Map<String, HostJob> = mapOf(
    // xml <file.nool>: over the template's XML data tree, what the registered XML folding builder, highlight error
    // filters, inspection suppressors, element descriptor providers and attribute value providers give.
    "xml" to { project, arguments ->
        val file = project.file(arguments[0])
        val xml = PsiManager.getInstance(project).findFile(file)!!.viewProvider.getPsi(XMLLanguage.INSTANCE)!!
        val document = FileDocumentManager.getInstance().getDocument(file)!!
        val folding = ExtensionPointName<XmlFoldingBuilder>("com.intellij.lang.foldingBuilder").forKey("XML")
        val filters = ExtensionPointName<HighlightErrorFilter>("com.intellij.highlightErrorFilter").extensionList
        val suppressors = ExtensionPointName<InspectionSuppressor>("com.intellij.lang.inspectionSuppressor").forKey("XML")
        val values = ExtensionPointName<HtmlAttributeValueProvider>("com.intellij.html.attributeValueProvider").extensionList
        fun report() = buildString {
            folding.flatMap { it.buildFoldRegions(xml.node, document).toList() }.forEach { append("fold ${it.range} '${it.placeholderText}'\n") }
            xml.node.all().map { it.psi }.forEach { element ->
                when (element) {
                    is PsiErrorElement -> append("error ${element.textRange} '${element.errorDescription}': " +
                        (if (filters.all { it.shouldHighlightErrorElement(element) }) "shown" else "hidden") + "\n")
                    is XmlTag -> append("tag ${element.name}: descriptor ${element.descriptor?.javaClass?.simpleName ?: "none"}\n")
                    is XmlAttribute -> {
                        val tag = element.parent as XmlTag
                        val value = values.firstNotNullOfOrNull { it.getCustomAttributeValue(tag, element.name) }
                        append("attribute ${element.name}: descriptor ${tag.descriptor?.getAttributeDescriptor(element)?.javaClass?.simpleName ?: "none"}, custom value ${value ?: "none"}\n")
                    }
                }
                if ((element is XmlTag || element is XmlAttribute) && suppressors.any { it.isSuppressedFor(element, "XmlUnboundNsPrefix") }) {
                    append("  XmlUnboundNsPrefix suppressed\n")
                }
            }
        }.trimEnd()
        // Open in an editor, the server answers each directive marker (an attribute without '=') on its own. Like the IDE's
        // daemon, passes run again until one starts and ends with every marker's answer in the cache: later answers no
        // longer change it.
        openInEditor(project, File(file.path))
        val cache = NoolSemanticRouteEligibilityCache.getInstance(project)
        val markers = xml.node.all().mapNotNull { it.psi as? XmlAttribute }.filter { it.node.findChildByType(XmlTokenType.XML_EQ) == null }
        fun answered() = markers.all {
            cache.cachedRouteEligibility(file, document, lspPositionAt(document, it.textRange.startOffset), "definition", false).eligibility != NoolRouteEligibility.UNKNOWN
        }
        waitFor(5_000) { val before = answered(); report().takeIf { before && answered() } } ?: report()
    },
    // settings [key=value...]: the registered project settings page as a user edits it: each key picks the form field
    // whose label starts with it (enable, format, server, unity); prints the form, apply's outcome and the stored settings.
    "settings" to { project, arguments ->
        val page = ExtensionPointName<Configurable>("com.intellij.projectConfigurable").extensionList.last()
        val fields = linkedMapOf<String, JComponent>()
        var label = ""
        fun collect(component: Component) {
            when (component) {
                is JLabel -> label = component.text.removeSuffix(":")
                is JCheckBox -> fields[component.text] = component
                is JTextField -> fields[label] = component
                is Container -> component.components.forEach(::collect)
            }
        }
        collect(page.createComponent()!!)
        page.reset()
        arguments.forEach { argument ->
            val field = fields.entries.first { it.key.lowercase().startsWith(argument.substringBefore('=').lowercase()) }.value
            if (field is JCheckBox) field.isSelected = argument.substringAfter('=').toBoolean() else (field as JTextField).text = argument.substringAfter('=')
        }
        val form = fields.entries.joinToString("\n") { (name, field) -> "$name: " + if (field is JCheckBox) field.isSelected else (field as JTextField).text }
        val outcome = if (!page.isModified) "not modified" else runCatching { page.apply(); "applied" }.getOrElse { "not applied: ${it.message}" }
        val settings = NoolProjectSettings.getInstance(project)
        "$form\n$outcome\nNoolProjectSettings enabled=${settings.enabled} formatOnSave=${settings.formatOnSave} serverPath=${settings.serverPath} unityRoot=${settings.unityRoot}"
    },
    // docs [link]: runs action Nool.OpenDocumentation and prints the file it opened (or its notification), then resolves
    // the link through the registered documentation link handlers and prints where the editor jumped.
    "docs" to { project, arguments ->
        val editors = FileEditorManager.getInstance(project)
        performAction(project, "Nool.OpenDocumentation")
        val opened = editors.selectedFiles.firstOrNull()?.let { "opened ${File(project.basePath).toPath().relativize(it.toNioPath())}" }
            ?: "not opened: ${Notifications.recorded().lastOrNull()?.content}"
        val link = arguments.firstOrNull() ?: return@to opened
        val shown = object : DocumentationTarget {
            override fun createPointer(): Pointer<out DocumentationTarget> = Pointer.hardPointer(this)
            override fun computePresentation() = TargetPresentation.builder("documentation").presentation()
        }
        val result = DocumentationLinkHandler.EP_NAME.extensionList.firstNotNullOfOrNull { it.resolveLink(shown, link) } as? LinkResolveResult.Target
        EventQueue.invokeAndWait { }
        val html = (result?.target?.computeDocumentation() as? DocumentationResult.Documentation)?.html ?: "link not resolved"
        val editor = editors.selectedTextEditor
        "$opened\n$html\ncaret ${editor?.virtualFile?.name}:${editor?.caretModel?.offset}"
    },
    // colors: the registered colour settings page: its name, attribute descriptors, and whether every highlighting tag of
    // its demo text is a key it maps.
    "colors" to { _, _ ->
        val page = ExtensionPointName<ColorSettingsPage>("com.intellij.colorSettingsPage").extensionList.single()
        val tags = Regex("<(\\w+)>").findAll(page.demoText).map { it.groupValues[1] }.toList()
        val unknown = tags.filterNot(page.additionalHighlightingTagToDescriptorMap::containsKey)
        "${page.displayName}\n" + page.attributeDescriptors.joinToString("") { "  ${it.displayName} -> ${it.key.externalName}\n" } +
            "demo text: ${tags.size} tags, unknown: ${unknown.ifEmpty { "none" }}"
    },
    // probe <file...>: the editor probe as the plug-in starts it: with NOOL_RIDER_EDITOR_PROBE=1 in the environment, the
    // probe runs once the language server is initialized and has an open document. Opens the files, waits for the evidence
    // document (NOOL_RIDER_EDITOR_PROBE_EVIDENCE) written in this run or the probe's recorded failure, and summarizes it.
    "probe" to { project, arguments ->
        if (System.getenv("NOOL_RIDER_EDITOR_PROBE") != "1") return@to "probe not started: NOOL_RIDER_EDITOR_PROBE is not 1"
        val evidence = System.getenv("NOOL_RIDER_EDITOR_PROBE_EVIDENCE")?.let(::File)
        val known = NoolLifecycleHistory.snapshot().recentErrors.size
        // An evidence document left by an earlier run does not count: only one this run wrote (or rewrote).
        val earlier = evidence?.lastModified()
        fun written() = evidence?.isFile == true && evidence.lastModified() != earlier
        arguments.forEach { openInEditor(project, File(it)) }
        var failure: String? = null
        waitFor(300_000) {
            failure = NoolLifecycleHistory.snapshot().recentErrors.drop(known).firstOrNull()
            (failure != null || written()).takeIf { it }
        }
        when {
            failure != null -> "probe failed, no evidence written: $failure"
            !written() -> "probe did not finish within 300 s"
            else -> JsonParser.parseString(evidence!!.readText()).asJsonObject.let { json ->
                "evidence written to $evidence: result ${json["result"].asString}, ${json["routes"].asJsonArray.size()} routes\n" +
                    json["routes"].asJsonArray.joinToString("\n") { "  ${it.asJsonObject["routeId"].asString}: ${it.asJsonObject["status"].asString}" }
            }
        }
    },
)
