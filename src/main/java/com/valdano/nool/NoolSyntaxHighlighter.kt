/*
 * Maps the highlighting lexer's Nool tokens to editor colour keys, mixing default language and XML
 * colours with Nool-specific keys from NoolFrameworkColors. The template flag goes only to the
 * lexer, and the token mapping does not depend on it.
 */
package com.valdano.nool

import com.intellij.lexer.Lexer
import com.intellij.openapi.editor.DefaultLanguageHighlighterColors
import com.intellij.openapi.editor.XmlHighlighterColors
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.fileTypes.SyntaxHighlighterBase
import com.intellij.psi.tree.IElementType

class NoolSyntaxHighlighter(private val template: Boolean) : SyntaxHighlighterBase() {
  /**
   * A new lexer is built on each call and carries the template flag chosen by the factory.
   */
  override fun getHighlightingLexer(): Lexer = NoolHighlightingLexer(template)

  override fun getTokenHighlights(tokenType: IElementType): Array<TextAttributesKey> =
    pack(
      when (tokenType) {
        // Every COMMENT token gets the block-comment colour, since no line-comment key is used.
        NoolHighlightingTokens.COMMENT -> DefaultLanguageHighlighterColors.BLOCK_COMMENT
        NoolHighlightingTokens.STRING -> DefaultLanguageHighlighterColors.STRING
        NoolHighlightingTokens.KEYWORD -> DefaultLanguageHighlighterColors.KEYWORD
        NoolHighlightingTokens.TAG -> XmlHighlighterColors.XML_TAG_NAME
        // Native and component tags get their own Nool keys, while plain TAG tokens keep the XML
        // tag-name colour.
        NoolHighlightingTokens.NATIVE_TAG -> NoolFrameworkColors.key("noolNativeElement")
        NoolHighlightingTokens.COMPONENT_TAG -> NoolFrameworkColors.key("noolComponent")
        NoolHighlightingTokens.TAG_DELIMITER -> XmlHighlighterColors.HTML_TAG
        NoolHighlightingTokens.ATTRIBUTE -> NoolFrameworkColors.key("noolAttribute")
        NoolHighlightingTokens.ATTRIBUTE_VALUE -> NoolFrameworkColors.key("noolAttributeValue")
        NoolHighlightingTokens.BINDING -> NoolFrameworkColors.key("noolBinding")
        NoolHighlightingTokens.EVENT -> NoolFrameworkColors.key("noolEvent")
        NoolHighlightingTokens.MEMBER -> NoolFrameworkColors.key("noolMember")
        NoolHighlightingTokens.PROPERTY -> DefaultLanguageHighlighterColors.INSTANCE_FIELD
        NoolHighlightingTokens.NUMBER -> DefaultLanguageHighlighterColors.NUMBER
        NoolHighlightingTokens.OPERATOR -> DefaultLanguageHighlighterColors.OPERATION_SIGN
        NoolHighlightingTokens.FUNCTION -> DefaultLanguageHighlighterColors.FUNCTION_CALL
        NoolHighlightingTokens.IDENTIFIER -> DefaultLanguageHighlighterColors.IDENTIFIER
        NoolHighlightingTokens.TEMPLATE_REFERENCE -> NoolFrameworkColors.key("noolTemplateReference")
        else -> null
      },
    )
}
