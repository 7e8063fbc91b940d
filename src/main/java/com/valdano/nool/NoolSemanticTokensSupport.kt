/*
 * Maps LSP semantic tokens for Nool files to editor colors. The class declares the token types it
 * handles and takes its modifiers from NoolFrameworkColors, and it asks the server for tokens only
 * when the file's language is NoolLanguage. For each token, getTextAttributesKey tries
 * NoolStyleColors first, then NoolFrameworkColors, then built-in platform defaults, so a match
 * earlier in that chain always wins.
 */
package com.valdano.nool

import com.intellij.openapi.editor.DefaultLanguageHighlighterColors
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.platform.lsp.api.customization.LspSemanticTokensSupport
import com.intellij.psi.PsiFile

class NoolSemanticTokensSupport : LspSemanticTokensSupport() {
    /**
     * Mixes LSP-style type names with "nool"-prefixed custom names; any type without a mapping in
     * getTextAttributesKey gets no color from this class.
     */
    override val tokenTypes: List<String> = listOf(
        "keyword", "namespace", "type", "property", "macro", "string", "number",
        "enumMember", "operator", "function", "variable", "comment",
        "noolPunctuation",
        "noolNativeElement", "noolComponent", "noolAttribute", "noolBinding",
        "noolEvent", "noolAttributeValue",
        "noolSelector", "noolClassSelector", "noolPseudoSelector",
        "noolProperty", "noolShorthand", "noolLiteral", "noolUnit",
        "noolFunction", "noolTokenReference", "noolTheme", "noolScope",
        "noolTokenDeclaration", "noolType",
        "noolStyleString", "noolStyleNumber", "noolStyleComment", "noolStyleDirective",
        "noolStyleOperator", "noolStylePunctuation",
    )
    override val tokenModifiers: List<String> = NoolFrameworkColors.modifiers

    /**
     * Files in any other language never trigger a semantic-token request.
     */
    override fun shouldAskServerForSemanticTokens(psiFile: PsiFile): Boolean = psiFile.language == NoolLanguage

    /**
     * Returns the first non-null key in order: the style color for the type, then a color picked
     * by modifiers, then the framework color for the type, then the platform default. For example,
     * "string" with no style or framework match resolves to STRING, and an unknown name returns
     * null.
     */
    override fun getTextAttributesKey(tokenType: String, modifiers: List<String>): TextAttributesKey? =
        NoolStyleColors.key(tokenType)
            ?: NoolFrameworkColors.fromModifiers(modifiers)
            ?: NoolFrameworkColors.key(tokenType)
            ?: when (tokenType) {
            "keyword", "enumMember" -> DefaultLanguageHighlighterColors.KEYWORD
            "string" -> DefaultLanguageHighlighterColors.STRING
            "number" -> DefaultLanguageHighlighterColors.NUMBER
            "comment" -> DefaultLanguageHighlighterColors.LINE_COMMENT
            "operator" -> DefaultLanguageHighlighterColors.OPERATION_SIGN
            "noolPunctuation" -> DefaultLanguageHighlighterColors.OPERATION_SIGN
            "function" -> DefaultLanguageHighlighterColors.FUNCTION_CALL
            "variable" -> DefaultLanguageHighlighterColors.LOCAL_VARIABLE
            "property" -> DefaultLanguageHighlighterColors.INSTANCE_FIELD
            "type", "macro", "namespace" -> if (tokenType == "type") DefaultLanguageHighlighterColors.CLASS_NAME else DefaultLanguageHighlighterColors.IDENTIFIER
            else -> null
        }
}
