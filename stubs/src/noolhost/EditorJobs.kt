// Example host runner (stand-in for the IDE): the editor jobs it drives, by name.
package noolhost

import com.intellij.codeInsight.highlighting.HighlightErrorFilter
import com.intellij.codeInspection.InspectionSuppressor
import com.intellij.html.impl.providers.HtmlAttributeValueProvider
import com.intellij.lang.ASTNode
import com.intellij.lang.xml.XMLLanguage
import com.intellij.lang.xml.XmlFoldingBuilder
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiErrorElement
import com.intellij.psi.PsiManager
import com.intellij.psi.xml.XmlAttribute
import com.intellij.psi.xml.XmlTag
import java.io.File

private fun ASTNode.all(): List<ASTNode> = listOf(this) + getChildren().flatMap { it.all() }

val editorJobs: Map<String, HostJob> = mapOf(
    // xml <file.nool>: over the template's XML data tree, what the registered XML folding builder, highlight error
    // filters, inspection suppressors, element descriptor providers and attribute value providers give.
    "xml" to { project, arguments ->
        val file = LocalFileSystem.getInstance().findFileByPath(File(project.basePath, arguments[0]).canonicalPath) ?: error("no file ${arguments[0]}")
        val xml = PsiManager.getInstance(project).findFile(file)!!.viewProvider.getPsi(XMLLanguage.INSTANCE)!!
        val document = FileDocumentManager.getInstance().getDocument(file)!!
        val folding = ExtensionPointName<XmlFoldingBuilder>("com.intellij.lang.foldingBuilder").forKey("XML")
        val filters = ExtensionPointName<HighlightErrorFilter>("com.intellij.highlightErrorFilter").extensionList
        val suppressors = ExtensionPointName<InspectionSuppressor>("com.intellij.lang.inspectionSuppressor").forKey("XML")
        val values = ExtensionPointName<HtmlAttributeValueProvider>("com.intellij.html.attributeValueProvider").extensionList
        buildString {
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
    },
)
