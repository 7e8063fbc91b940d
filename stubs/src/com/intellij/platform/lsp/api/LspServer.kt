// Stand-in for the IntelliJ Platform LSP API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.platform.lsp.api

import com.intellij.openapi.editor.Document
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.CompletableFuture
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.services.LanguageServer

interface LspServer {
    val state: LspServerState
    val descriptor: LspServerDescriptor

    fun getDocumentIdentifier(file: VirtualFile): TextDocumentIdentifier

    /** The version of the document's text last sent to the server (0 before it is opened). */
    fun getDocumentVersion(document: Document): Int

    /** Sends a request to the running server and suspends for its answer; null when the server is not running or the request fails. */
    suspend fun <T> sendRequest(requestSender: (LanguageServer) -> CompletableFuture<T>): T?

    /** Blocks for at most [timeoutMs]; null when the server is not running, the request fails or times out. */
    fun <T> sendRequestSync(timeoutMs: Int, requestSender: (LanguageServer) -> CompletableFuture<T>): T?
}
