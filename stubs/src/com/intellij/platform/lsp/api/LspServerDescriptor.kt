// Stand-in for the IntelliJ Platform LSP API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.platform.lsp.api

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.lsp.api.customization.LspCustomization
import java.nio.file.Path
import org.eclipse.lsp4j.services.LanguageServer

abstract class LspServerDescriptor(
    val project: Project,
    val presentableName: String,
    vararg val roots: VirtualFile,
) {
    abstract fun isSupportedFile(file: VirtualFile): Boolean

    /** The command that launches the server process; the server talks LSP over its stdin/stdout. */
    abstract fun createCommandLine(): GeneralCommandLine

    open fun createLsp4jClient(handler: LspServerNotificationsHandler): Lsp4jClient = Lsp4jClient(handler)

    open val lsp4jServerClass: Class<out LanguageServer>
        get() = LanguageServer::class.java

    open val lspServerListener: LspServerListener?
        get() = null

    open val lspCustomization: LspCustomization
        get() = LspCustomization()

    open fun getLanguageId(file: VirtualFile): String = file.extension?.lowercase() ?: "plaintext"

    fun getFileUri(file: VirtualFile): String = Path.of(file.path).toUri().toString()
}
