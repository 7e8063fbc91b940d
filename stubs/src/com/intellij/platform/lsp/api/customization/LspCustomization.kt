// Stand-in for the IntelliJ Platform LSP API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.platform.lsp.api.customization

/** Which LSP features the client uses for a server, and how. */
open class LspCustomization {
    open val findReferencesCustomizer: LspFindReferencesCustomizer = LspFindReferencesCustomizer()
    open val semanticTokensCustomizer: LspSemanticTokensCustomizer = LspSemanticTokensSupport()
    open val renameCustomizer: LspRenameCustomizer = LspRenameSupport()
    open val formattingCustomizer: LspFormattingCustomizer = LspFormattingSupport()
}
