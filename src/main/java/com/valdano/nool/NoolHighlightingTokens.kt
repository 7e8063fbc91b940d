/*
 * Declares the token types used to tag Nool source for syntax highlighting, grouped into comments
 * and literals, tags, attributes and bindings, and expression parts. Each type is tied to
 * NoolLanguage. Each is created once, when the object is first touched, and because the platform
 * compares element types by identity, code must reuse these instances rather than build new ones
 * with the same name.
 */
package com.valdano.nool

import com.intellij.psi.tree.IElementType

internal object NoolHighlightingTokens {
    val COMMENT = IElementType("NOOL_COMMENT", NoolLanguage)
    val STRING = IElementType("NOOL_STRING", NoolLanguage)
    val KEYWORD = IElementType("NOOL_KEYWORD", NoolLanguage)

    /**
     * Tags are split into plain, native and component kinds, with delimiters kept apart so the
     * brackets can be coloured separately from the tag name.
     */
    val TAG = IElementType("NOOL_TAG", NoolLanguage)
    val NATIVE_TAG = IElementType("NOOL_NATIVE_TAG", NoolLanguage)
    val COMPONENT_TAG = IElementType("NOOL_COMPONENT_TAG", NoolLanguage)
    val TAG_DELIMITER = IElementType("NOOL_TAG_DELIMITER", NoolLanguage)

    val ATTRIBUTE = IElementType("NOOL_ATTRIBUTE", NoolLanguage)
    val ATTRIBUTE_VALUE = IElementType("NOOL_ATTRIBUTE_VALUE", NoolLanguage)
    val BINDING = IElementType("NOOL_BINDING", NoolLanguage)
    val EVENT = IElementType("NOOL_EVENT", NoolLanguage)
    val MEMBER = IElementType("NOOL_MEMBER", NoolLanguage)
    val PROPERTY = IElementType("NOOL_PROPERTY", NoolLanguage)

    /**
     * Expression-level tokens, including references to other templates.
     */
    val NUMBER = IElementType("NOOL_NUMBER", NoolLanguage)
    val OPERATOR = IElementType("NOOL_OPERATOR", NoolLanguage)
    val FUNCTION = IElementType("NOOL_FUNCTION", NoolLanguage)
    val IDENTIFIER = IElementType("NOOL_IDENTIFIER", NoolLanguage)
    val TEMPLATE_REFERENCE = IElementType("NOOL_TEMPLATE_REFERENCE", NoolLanguage)
}
