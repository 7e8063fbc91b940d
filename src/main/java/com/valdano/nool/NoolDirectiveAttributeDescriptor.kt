/*
 * A minimal descriptor that describes an XML attribute by the attribute itself. The name comes
 * from the attribute and the declaration is the attribute element. It reports no requirement,
 * default, enumeration, ID semantics or validation error.
 */
package com.valdano.nool

import com.intellij.psi.PsiElement
import com.intellij.psi.xml.XmlAttribute
import com.intellij.psi.xml.XmlElement
import com.intellij.xml.XmlAttributeDescriptor

internal class NoolDirectiveAttributeDescriptor(
    private val attribute: XmlAttribute
) : XmlAttributeDescriptor {
    override fun getName(): String = attribute.name

    /**
     * Ignores the context and returns the attribute's own name.
     */
    override fun getName(context: PsiElement?): String = name

    override fun getDeclaration(): PsiElement = attribute

    override fun init(element: PsiElement?) {}

    override fun isRequired(): Boolean = false

    override fun isFixed(): Boolean = false

    override fun hasIdType(): Boolean = false

    override fun hasIdRefType(): Boolean = false

    override fun getDefaultValue(): String? = null

    override fun isEnumerated(): Boolean = false

    override fun getEnumeratedValues(): Array<String> = emptyArray()

    /**
     * Null reports no error, so every value is accepted.
     */
    override fun validateValue(context: XmlElement?, value: String?): String? = null
}
