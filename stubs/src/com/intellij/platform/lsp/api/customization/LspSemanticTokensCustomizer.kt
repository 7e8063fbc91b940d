// Stand-in for the IntelliJ Platform LSP API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.platform.lsp.api.customization

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.psi.PsiFile

interface LspSemanticTokensCustomizer

open class LspSemanticTokensSupport : LspSemanticTokensCustomizer {
    open val tokenTypes: List<String> = emptyList()
    open val tokenModifiers: List<String> = emptyList()

    open fun shouldAskServerForSemanticTokens(psiFile: PsiFile): Boolean = true

    open fun getTextAttributesKey(tokenType: String, modifiers: List<String>): TextAttributesKey? = null
}
