/*
 * Adjusts XML fold placeholders in files whose view provider is NoolFileViewProvider. When a
 * self-closing tag's standard fold stops one character before the end of "/>", the hidden "/" is
 * appended to the placeholder. All other cases return the parent placeholder unchanged.
 */
package com.valdano.nool

import com.intellij.lang.ASTNode
import com.intellij.lang.xml.XmlFoldingBuilder
import com.intellij.openapi.util.TextRange
import com.intellij.psi.xml.XmlTag
import com.intellij.psi.xml.XmlTokenType

class NoolXmlFoldingBuilder : XmlFoldingBuilder() {

    override fun getLanguagePlaceholderText(node: ASTNode, range: TextRange): String? {
        val placeholder = super.getLanguagePlaceholderText(node, range)
        val tag = node.psi as? XmlTag ?: return placeholder
        if (tag.containingFile.viewProvider !is NoolFileViewProvider) return placeholder

        // Only the tag's standard fold range qualifies.
        if (range != super.getRangeToFold(tag)) return placeholder

        val terminator = node.findChildByType(XmlTokenType.XML_EMPTY_ELEMENT_END) ?: return placeholder
        val terminatorRange = terminator.textRange
        // For example, if "/>" spans offsets 40 to 42 and the fold ends at 41, the consumed length
        // is 1 and the text is "/".
        if (range.endOffset != terminatorRange.endOffset - 1) return placeholder

        // The fold ends inside "/>", so the swallowed "/" is appended to the placeholder.
        val consumedLength = range.endOffset - terminatorRange.startOffset
        if (consumedLength !in 1..terminator.textLength) return placeholder
        val consumedTerminator = terminator.text.substring(0, consumedLength)
        if (consumedTerminator != "/") return placeholder

        // A null placeholder from the parent stays null.
        return placeholder?.plus(consumedTerminator)
    }
}
