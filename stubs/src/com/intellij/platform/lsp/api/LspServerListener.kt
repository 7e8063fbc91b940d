// Stand-in for the IntelliJ Platform LSP API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.platform.lsp.api

import org.eclipse.lsp4j.InitializeResult

interface LspServerListener {
    fun serverInitialized(params: InitializeResult) {}
    fun serverStopped(shutdownNormally: Boolean) {}
}
