/*
 * Serves element descriptors for tags in files whose base language is NoolLanguage, returning null
 * for every other tag. The native descriptor comes first from the other registered providers, then
 * from a schema lookup, and is then wrapped in NoolDirectiveElementDescriptor. The default
 * predicate, isResolvedDirectiveAttribute, asks NoolSemanticRouteEligibilityCache whether the
 * "definition" route at the attribute's start leads to a directive declaration.
 */
package com.valdano.nool

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.DumbService
import com.intellij.psi.impl.source.xml.XmlElementDescriptorProvider
import com.intellij.psi.xml.XmlAttribute
import com.intellij.psi.xml.XmlTag
import com.intellij.xml.XmlElementDescriptor
import com.intellij.xml.impl.schema.AnyXmlElementDescriptor
import com.intellij.xml.util.XmlUtil

class NoolDirectiveElementDescriptorProvider(
    private val recognizesDirective: (XmlAttribute) -> Boolean = ::isResolvedDirectiveAttribute,
) : XmlElementDescriptorProvider {
    override fun getDescriptor(tag: XmlTag): XmlElementDescriptor? {
        if (tag.containingFile.viewProvider.baseLanguage != NoolLanguage) return null
        val native = XmlElementDescriptorProvider.EP_NAME.extensionList.asSequence()
            .filterNot { it is NoolDirectiveElementDescriptorProvider }
            .mapNotNull { it.getDescriptor(tag) }
            .firstOrNull()
            ?: nativeSchemaDescriptor(tag)
            ?: return null
        return NoolDirectiveElementDescriptor(native, recognizesDirective)
    }

    private fun nativeSchemaDescriptor(tag: XmlTag): XmlElementDescriptor? {
        // Unqualified tags first ask their parent's descriptor for a concrete child descriptor.
        if (tag.namespace.isEmpty()) {
            val parent = tag.parentTag
            val direct = parent?.descriptor?.getElementDescriptor(tag, parent)
            // A wildcard AnyXmlElementDescriptor is passed over so that the namespace lookup below
            // can supply something more specific.
            if (direct != null && direct !is AnyXmlElementDescriptor) return direct
        }
        return tag
            .getNSDescriptor(tag.namespace, false)
            ?.takeIf { DumbService.getInstance(tag.project).isUsableInCurrentContext(it) }
            ?.getElementDescriptor(tag)
            ?: XmlUtil.findXmlDescriptorByType(tag)
    }
}

fun isResolvedDirectiveAttribute(attribute: XmlAttribute): Boolean {
    val project = attribute.project
    // Default or disposed projects yield false before any document or cache is touched.
    if (project.isDefault || project.isDisposed) return false
    val file = attribute.containingFile.viewProvider.virtualFile
    val document = FileDocumentManager.getInstance().getDocument(file) ?: return false
    val position = lspPositionAt(document, attribute.textRange.startOffset)
    val cache = NoolSemanticRouteEligibilityCache.getInstance(project)
    val route = cache.cachedRouteEligibility(file, document, position, "definition", false)
    if (route.eligibility == NoolRouteEligibility.UNKNOWN) {
        // The result of this call is not used here; the return below relies on the route already
        // read.
        cache.resolveAttributeForValidation(file, document, position)
    }
    // An empty target list gives false.
    return route.targets.any { it.nodeKind == "DirectiveDeclaration" }
}
