// Stand-in for the IntelliJ Platform LSP API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.platform.lsp.api

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.lsp.api.lsWidget.LspServerWidgetItem
import java.util.concurrent.CopyOnWriteArrayList

interface LspServerSupportProvider {
    /** Called for every opened file; starts servers through [serverStarter]. */
    fun fileOpened(project: Project, file: VirtualFile, serverStarter: LspServerStarter)

    fun createLspServerWidgetItem(lspServer: LspServer, currentFile: VirtualFile?): LspServerWidgetItem? = null

    interface LspServerStarter {
        fun ensureServerStarted(descriptor: LspServerDescriptor)
    }

    companion object {
        private val providers = CopyOnWriteArrayList<LspServerSupportProvider>()

        /** Host entry point standing in for the plugin.xml extension registration. */
        @JvmStatic
        fun register(provider: LspServerSupportProvider) {
            providers += provider
        }

        @JvmStatic
        fun registered(): List<LspServerSupportProvider> = providers.toList()
    }
}
