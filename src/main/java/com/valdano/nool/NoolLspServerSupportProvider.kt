/*
 * Called by the platform when a file opens, it starts a server only when the factory returns a
 * descriptor, and it builds the status widget entry with the Nool icon and a link to the Nool
 * settings page.
 */
package com.valdano.nool

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.lsp.api.LspServer
import com.intellij.platform.lsp.api.LspServerSupportProvider
import com.intellij.platform.lsp.api.lsWidget.LspServerWidgetItem

class NoolLspServerSupportProvider : LspServerSupportProvider {
    override fun fileOpened(
        project: Project,
        file: VirtualFile,
        serverStarter: LspServerSupportProvider.LspServerStarter,
    ) {
        // A null descriptor, from the setting being off or an unsupported file, ends the callback
        // without logging.
        val descriptor = NoolLspDescriptorFactory.create(project, file) ?: return
        LOG.info("Platform LSP callback received for ${file.path}.")
        serverStarter.ensureServerStarted(descriptor)
    }

    override fun createLspServerWidgetItem(
        lspServer: LspServer,
        currentFile: VirtualFile?,
    ): LspServerWidgetItem = LspServerWidgetItem(
        lspServer,
        currentFile,
        NoolIcons.FILE,
        NoolSettingsConfigurable::class.java,
    )

    companion object {
        private val LOG = Logger.getInstance(NoolLspServerSupportProvider::class.java)
    }
}
