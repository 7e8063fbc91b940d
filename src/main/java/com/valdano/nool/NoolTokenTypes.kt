/*
 * Declares the element types the Nool plugin uses to tag parsed text: one file type, types that
 * separate template text from the outer data language, and a token type for each syntax element.
 * All are built once, when the object is first used, and every one is bound to NoolLanguage; the
 * plain tokens go through the private helper, each with its own debug name.
 */
package com.valdano.nool

import com.intellij.psi.templateLanguages.TemplateDataElementType
import com.intellij.psi.tree.IElementType
import com.intellij.psi.tree.IFileElementType
import com.intellij.psi.tree.OuterLanguageElementType

object NoolTokenTypes {
    val FILE: IFileElementType = IFileElementType("NOOL_FILE", NoolLanguage)

    val TEMPLATE_TEXT: IElementType = token("NOOL_TEMPLATE_TEXT")
    val OUTER_FRAGMENT: IElementType = token("NOOL_OUTER_FRAGMENT")
    /**
     * Marks ranges that belong to the outer language, so template-language tooling treats them as
     * foreign content.
     */
    val TEMPLATE_OUTER_ELEMENT: OuterLanguageElementType = OuterLanguageElementType("NOOL_TEMPLATE_OUTER_ELEMENT", NoolLanguage)
    val TEMPLATE_DATA: TemplateDataElementType = NoolTemplateDataElementType()

    val DIRECTIVE: IElementType = token("NOOL_DIRECTIVE")
    val KEYWORD: IElementType = token("NOOL_KEYWORD")
    val MARKUP_DELIMITER: IElementType = token("NOOL_MARKUP_DELIMITER")
    val NAMESPACE_PREFIX: IElementType = token("NOOL_NAMESPACE_PREFIX")
    val TAG_NAME: IElementType = token("NOOL_TAG_NAME")
    val ATTRIBUTE_NAME: IElementType = token("NOOL_ATTRIBUTE_NAME")
    val BINDING_DELIMITER: IElementType = token("NOOL_BINDING_DELIMITER")
    val BINDING_NAME: IElementType = token("NOOL_BINDING_NAME")
    val STATIC_STRING: IElementType = token("NOOL_STATIC_STRING")
    val STRING_LITERAL: IElementType = token("NOOL_STRING_LITERAL")
    val INTERPOLATION_DELIMITER: IElementType = token("NOOL_INTERPOLATION_DELIMITER")
    val NUMBER: IElementType = token("NOOL_NUMBER")
    val COMMENT: IElementType = token("NOOL_COMMENT")
    val FUNCTION: IElementType = token("NOOL_FUNCTION")
    val IDENTIFIER: IElementType = token("NOOL_IDENTIFIER")
    val BRACE: IElementType = token("NOOL_BRACE")
    val PARENTHESIS: IElementType = token("NOOL_PARENTHESIS")
    val BRACKET: IElementType = token("NOOL_BRACKET")
    val ANGLE: IElementType = token("NOOL_ANGLE")
    val OPERATION_SIGN: IElementType = token("NOOL_OPERATION_SIGN")
    val DOT: IElementType = token("NOOL_DOT")
    val SEMICOLON: IElementType = token("NOOL_SEMICOLON")
    val COMMA: IElementType = token("NOOL_COMMA")

    /**
     * Points to the very same instance as STATIC_STRING, so code comparing against STRING matches
     * static strings only, never STRING_LITERAL.
     */
    @Deprecated("Use STATIC_STRING or STRING_LITERAL for presentation-specific string surfaces.")
    val STRING: IElementType = STATIC_STRING

    private fun token(debugName: String): IElementType = IElementType(debugName, NoolLanguage)
}
