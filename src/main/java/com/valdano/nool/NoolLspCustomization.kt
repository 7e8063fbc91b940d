/*
 * Supplies the customization the descriptor hands to the platform LSP client: find-references is
 * turned off, while semantic tokens, rename and formatting go through this plugin's own
 * customizers.
 */
package com.valdano.nool

import com.intellij.platform.lsp.api.customization.LspCustomization
import com.intellij.platform.lsp.api.customization.LspFindReferencesCustomizer
import com.intellij.platform.lsp.api.customization.LspFindReferencesDisabled
import com.intellij.platform.lsp.api.customization.LspFormattingCustomizer
import com.intellij.platform.lsp.api.customization.LspRenameCustomizer
import com.intellij.platform.lsp.api.customization.LspSemanticTokensCustomizer

object NoolLspCustomization : LspCustomization() {
    /**
     * Using the disabled customizer means the platform sends no find-references requests to this
     * server.
     */
    override val findReferencesCustomizer: LspFindReferencesCustomizer = LspFindReferencesDisabled
    override val semanticTokensCustomizer: LspSemanticTokensCustomizer = NoolSemanticTokensSupport()
    override val renameCustomizer: LspRenameCustomizer = NoolRenameSupport()
    override val formattingCustomizer: LspFormattingCustomizer = NoolFormattingSupport()
}
