/*
 * Supplies the attribute element itself as the value of bare directive attributes in Nool files.
 * The directive check can be passed in and defaults to isResolvedDirectiveAttribute.
 */
package com.valdano.nool

import com.intellij.html.impl.providers.HtmlAttributeValueProvider
import com.intellij.psi.PsiElement
import com.intellij.psi.xml.XmlAttribute
import com.intellij.psi.xml.XmlTag
import com.intellij.psi.xml.XmlTokenType

class NoolDirectiveAttributeValueProvider(
    private val recognizesDirective: (XmlAttribute) -> Boolean = ::isResolvedDirectiveAttribute
) : HtmlAttributeValueProvider() {
    // A bare directive attribute (no value and no `=`) in a Nool file
    // uses the attribute element itself as its value.
    override fun getCustomAttributeValue(tag: XmlTag, attributeName: String): PsiElement? {
        // Tags in files whose base language is not Nool get no custom value from this provider.
        if (tag.containingFile.viewProvider.baseLanguage != NoolLanguage) return null
        val attribute = tag.getAttribute(attributeName) ?: return null
        // Both the value element and the equals token must be missing, so `attr=` with an empty
        // value does not count as bare.
        return if (
            attribute.valueElement == null &&
            attribute.node.findChildByType(XmlTokenType.XML_EQ) == null &&
            recognizesDirective(attribute)
        ) attribute else null
    }
}
