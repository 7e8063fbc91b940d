// Stand-in for the IntelliJ Platform LSP API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.platform.lsp.api.customization

import com.intellij.openapi.vfs.VirtualFile

interface LspFormattingCustomizer

open class LspFormattingSupport : LspFormattingCustomizer {
    open fun shouldFormatThisFileExclusivelyByServer(
        file: VirtualFile,
        ideCanFormatThisFileItself: Boolean,
        serverExplicitlyWantsToFormatThisFile: Boolean,
    ): Boolean = serverExplicitlyWantsToFormatThisFile
}
