/*
 * Wraps a descriptor obtained elsewhere and answers every attribute lookup by asking that
 * descriptor first, falling back to directiveDescriptor only when it returns null. All other
 * element-descriptor members go straight to the wrapped descriptor through Kotlin delegation. The
 * isDirective predicate is the sole judge of whether an undescribed attribute gets a
 * NoolDirectiveAttributeDescriptor.
 */
package com.valdano.nool

import com.intellij.psi.PsiElement
import com.intellij.psi.xml.XmlAttribute
import com.intellij.psi.xml.XmlTag
import com.intellij.xml.XmlAttributeDescriptor
import com.intellij.xml.XmlElementDescriptor

/**
 * Decorates a native element descriptor. It never replaces the attribute descriptors
 * supplied by the native descriptor; directive descriptors are supplied only for
 * attributes the native descriptor leaves undescribed and that are recognized as directives.
 */
class NoolDirectiveElementDescriptor(
    private val native: XmlElementDescriptor,
    private val isDirective: (XmlAttribute) -> Boolean,
) : XmlElementDescriptor by native {

    override fun getAttributeDescriptor(attribute: XmlAttribute): XmlAttributeDescriptor? {
        return native.getAttributeDescriptor(attribute) ?: directiveDescriptor(attribute)
    }

    /**
     * A directive can be found here only when a context tag is given and actually holds an
     * attribute with this name; with a null context the result is the native answer or null.
     */
    override fun getAttributeDescriptor(name: String, context: XmlTag?): XmlAttributeDescriptor? {
        return native.getAttributeDescriptor(name, context) ?: context
            ?.getAttribute(name)
            ?.let(::directiveDescriptor)
    }

    override fun getAttributesDescriptors(context: XmlTag?): Array<XmlAttributeDescriptor> {
        val existing = native.getAttributesDescriptors(context).toList()
        // Only attributes the native descriptor returns null for reach the predicate, so described
        // attributes never trigger the directive check.
        val directives = context?.attributes.orEmpty()
            .filter { native.getAttributeDescriptor(it) == null }
            .mapNotNull(::directiveDescriptor)
        // distinctBy keeps the first descriptor per name, and native ones come first, so a
        // directive never shadows a native descriptor of the same name.
        return (existing + directives).distinctBy { it.name }.toTypedArray()
    }

    private fun directiveDescriptor(attribute: XmlAttribute): XmlAttributeDescriptor? {
        return attribute.takeIf(isDirective)?.let { NoolDirectiveAttributeDescriptor(it) }
    }

    override fun init(element: PsiElement?) { native.init(element) }
}
