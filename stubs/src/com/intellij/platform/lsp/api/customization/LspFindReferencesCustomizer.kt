// Stand-in for the IntelliJ Platform LSP API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.platform.lsp.api.customization

/** Find-references through the server stays on unless a customization hands out [LspFindReferencesDisabled]. */
open class LspFindReferencesCustomizer

object LspFindReferencesDisabled : LspFindReferencesCustomizer()
