// Stand-in for the IntelliJ Platform LSP API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.platform.lsp.api

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.lsp.impl.LspServerImpl
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.delay

/** Project service that owns the running language servers, grouped by the provider that started them; closing the project stops them. */
class LspServerManager(private val project: Project) : Disposable {
    private val servers = CopyOnWriteArrayList<LspServerImpl>()
    private val openFiles = CopyOnWriteArrayList<VirtualFile>()

    fun getServersForProvider(providerClass: Class<out LspServerSupportProvider>): Collection<LspServer> =
        servers.filter { it.providerClass == providerClass }

    /** Starts a server for the descriptor unless a live one of this provider already serves the same roots. */
    @Synchronized
    fun ensureServerStarted(providerClass: Class<out LspServerSupportProvider>, descriptor: LspServerDescriptor) {
        val live = servers.firstOrNull {
            it.providerClass == providerClass && it.isAlive && it.descriptor.roots.toList() == descriptor.roots.toList()
        }
        if (live != null) return
        servers.removeIf { it.providerClass == providerClass && !it.isAlive }
        val server = LspServerImpl(providerClass, descriptor)
        servers += server
        server.start()
        openFiles.filter(descriptor::isSupportedFile).forEach(server::openFile)
    }

    /** Suspends until one of the servers is running (true), or none is left starting (false). */
    suspend fun awaitServerReady(): Boolean {
        while (true) {
            if (servers.any { it.state == LspServerState.Running }) return true
            if (servers.none { it.isAlive }) return false
            delay(25)
        }
    }

    fun stopServers(providerClass: Class<out LspServerSupportProvider>) {
        val stopping = servers.filter { it.providerClass == providerClass }
        servers.removeAll(stopping.toSet())
        stopping.forEach { it.stop() }
    }

    override fun dispose() = servers.map { it.providerClass }.toSet().forEach(::stopServers)

    /** Stops the provider's servers and lets the provider start them again for the files that are open. */
    fun stopAndRestartIfNeeded(providerClass: Class<out LspServerSupportProvider>) {
        stopServers(providerClass)
        LspServerSupportProvider.registered().filter { it.javaClass == providerClass }.forEach { provider ->
            openFiles.forEach { file -> askProvider(provider, file) }
        }
    }

    /** Host entry point: a file was opened in an editor. Every registered provider is asked, then servers get didOpen. */
    fun fileOpened(file: VirtualFile) {
        if (file !in openFiles) openFiles += file
        LspServerSupportProvider.registered().forEach { askProvider(it, file) }
        servers.filter { it.isAlive && it.descriptor.isSupportedFile(file) }.forEach { it.openFile(file) }
    }

    private fun askProvider(provider: LspServerSupportProvider, file: VirtualFile) {
        provider.fileOpened(project, file, object : LspServerSupportProvider.LspServerStarter {
            override fun ensureServerStarted(descriptor: LspServerDescriptor) =
                ensureServerStarted(provider.javaClass, descriptor)
        })
    }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): LspServerManager = project.getService(LspServerManager::class.java)
    }
}
