/*
 * Makes the IDE leave formatting of every file NoolFileKinds supports to the language server
 * alone, whatever the other two flags say.
 */
package com.valdano.nool

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.lsp.api.customization.LspFormattingSupport

internal class NoolFormattingSupport : LspFormattingSupport() {
    override fun shouldFormatThisFileExclusivelyByServer(
        file: VirtualFile,
        ideCanFormatThisFileItself: Boolean,
        serverExplicitlyWantsToFormatThisFile: Boolean,
    ): Boolean = NoolFileKinds.isSupported(file)
}
