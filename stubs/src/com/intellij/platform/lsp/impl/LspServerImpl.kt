// Stand-in for the IntelliJ Platform LSP client (host IDE not available here): launches the server process and talks LSP through lsp4j.
package com.intellij.platform.lsp.impl

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.codeInsight.template.impl.TemplateManagerImpl
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.platform.lsp.api.customization.LspFormattingSupport
import com.intellij.platform.lsp.api.customization.LspRenameSupport
import com.intellij.platform.lsp.api.customization.LspSemanticTokensSupport
import com.intellij.psi.PsiFile
import com.intellij.platform.lsp.api.LspServer
import com.intellij.platform.lsp.api.LspServerDescriptor
import com.intellij.platform.lsp.api.LspServerNotificationsHandler
import com.intellij.platform.lsp.api.LspServerState
import com.intellij.platform.lsp.api.LspServerSupportProvider
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.future.await
import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.ClientInfo
import org.eclipse.lsp4j.ConfigurationParams
import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.DocumentFormattingParams
import org.eclipse.lsp4j.FormattingOptions
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializedParams
import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.RegistrationParams
import org.eclipse.lsp4j.RenameParams
import org.eclipse.lsp4j.SemanticTokensParams
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.TextDocumentContentChangeEvent
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.TextDocumentItem
import org.eclipse.lsp4j.TextEdit
import org.eclipse.lsp4j.UnregistrationParams
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier
import org.eclipse.lsp4j.WorkDoneProgressCreateParams
import org.eclipse.lsp4j.WorkspaceFolder
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.services.LanguageServer

/** One server process with its lsp4j connection. */
class LspServerImpl(
    val providerClass: Class<out LspServerSupportProvider>,
    override val descriptor: LspServerDescriptor,
) : LspServer {
    @Volatile
    override var state: LspServerState = LspServerState.Initializing
        private set

    val isAlive: Boolean
        get() = state == LspServerState.Initializing || state == LspServerState.Running

    /** Diagnostics last published by the server, by document URI. */
    val diagnostics = ConcurrentHashMap<String, PublishDiagnosticsParams>()

    /** What the server said it offers, once initialized. */
    @Volatile
    var capabilities: ServerCapabilities? = null
        private set

    private val ready = CompletableFuture<LanguageServer>()
    private val versions = ConcurrentHashMap<Document, Int>()
    private val stopReported = AtomicBoolean()
    private val executor = Executors.newCachedThreadPool { Thread(it, "LSP ${descriptor.presentableName}").apply { isDaemon = true } }
    @Volatile
    private var process: Process? = null

    fun start() {
        try {
            val process = descriptor.createCommandLine().createProcess()
            this.process = process
            val client = descriptor.createLsp4jClient(Handler())
            val launcher = Launcher.Builder<LanguageServer>()
                .setLocalService(client)
                .setRemoteInterface(descriptor.lsp4jServerClass)
                .setInput(process.inputStream)
                .setOutput(process.outputStream)
                .setExecutorService(executor)
                .create()
            launcher.startListening()
            val server = launcher.remoteProxy
            executor.execute { process.errorStream.bufferedReader().forEachLine { LOG.info("[${descriptor.presentableName} stderr] $it") } }
            process.onExit().thenRun { stopped(state == LspServerState.ShutdownNormally) }
            server.initialize(initializeParams()).whenComplete { result, error ->
                if (error != null || !isAlive) {
                    LOG.warn("${descriptor.presentableName} language server failed to initialize", error)
                    stop(normally = false)
                    return@whenComplete
                }
                server.initialized(InitializedParams())
                capabilities = result.capabilities
                ready.complete(server)
                state = LspServerState.Running
                descriptor.lspServerListener?.serverInitialized(result)
            }
        } catch (error: Exception) {
            LOG.warn("Cannot start ${descriptor.presentableName} language server", error)
            stop(normally = false)
        }
    }

    private fun initializeParams() = InitializeParams().apply {
        processId = ProcessHandle.current().pid().toInt()
        clientInfo = ClientInfo("Nool stand-in host")
        // An empty ClientCapabilities is sent in this stub, so the server hears of no client
        // feature, unlike the IntelliJ Platform client, which declares the text-document features
        // it supports; a server that reads client capabilities may offer fewer features here than
        // under the IDE.
        capabilities = ClientCapabilities()
        workspaceFolders = descriptor.roots.map { WorkspaceFolder(descriptor.getFileUri(it), it.name) }
        @Suppress("DEPRECATION")
        rootUri = workspaceFolders.firstOrNull()?.uri
    }

    /** Sends didOpen once per document, after the server is initialized, then the full text after each change. */
    fun openFile(file: VirtualFile) {
        ready.thenAccept { server ->
            val uri = descriptor.getFileUri(file)
            val document = FileDocumentManager.getInstance().getDocument(file) ?: return@thenAccept
            if (versions.putIfAbsent(document, 1) != null) return@thenAccept
            server.textDocumentService.didOpen(
                DidOpenTextDocumentParams(TextDocumentItem(uri, descriptor.getLanguageId(file), 1, document.text)),
            )
            document.addDocumentListener(object : DocumentListener {
                override fun documentChanged(event: DocumentEvent) {
                    val version = versions.merge(document, 1, Int::plus)!!
                    server.textDocumentService.didChange(
                        DidChangeTextDocumentParams(
                            VersionedTextDocumentIdentifier(uri, version),
                            listOf(TextDocumentContentChangeEvent(document.text)),
                        ),
                    )
                }
            })
        }
    }

    override fun getDocumentVersion(document: Document): Int = versions[document] ?: 0

    /** Asks the server to shut down and exit, then ends the process. */
    fun stop(normally: Boolean = true) {
        if (!isAlive) return
        state = if (normally) LspServerState.ShutdownNormally else LspServerState.ShutdownUnexpectedly
        val server = ready.getNow(null)
        if (server != null) {
            runCatching { server.shutdown().get(2, TimeUnit.SECONDS) }
            runCatching { server.exit() }
        }
        ready.completeExceptionally(IllegalStateException("server stopped"))
        process?.let { if (!it.waitFor(2, TimeUnit.SECONDS)) it.destroy() } ?: stopped(normally)
    }

    private fun stopped(normally: Boolean) {
        if (isAlive) state = LspServerState.ShutdownUnexpectedly
        if (!stopReported.compareAndSet(false, true)) return
        executor.shutdown()
        descriptor.lspServerListener?.serverStopped(normally && state == LspServerState.ShutdownNormally)
    }

    override fun getDocumentIdentifier(file: VirtualFile): TextDocumentIdentifier =
        TextDocumentIdentifier(descriptor.getFileUri(file))

    private fun runningServer(): LanguageServer? =
        if (state == LspServerState.Running) ready.getNow(null) else null

    override suspend fun <T> sendRequest(requestSender: (LanguageServer) -> CompletableFuture<T>): T? {
        val server = runningServer() ?: return null
        return try {
            requestSender(server).await()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            LOG.warn("${descriptor.presentableName} request failed", error)
            null
        }
    }

    override fun <T> sendRequestSync(timeoutMs: Int, requestSender: (LanguageServer) -> CompletableFuture<T>): T? {
        val server = runningServer() ?: return null
        val future = requestSender(server)
        return try {
            future.get(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
        } catch (error: Exception) {
            future.cancel(true)
            LOG.warn("${descriptor.presentableName} request failed or timed out", error)
            null
        }
    }

    /**
     * Host side of semantic highlighting: when the customizer asks for the file's tokens, decodes them with the
     * server's legend and gives each range the colour key the customizer maps its type and modifiers to.
     */
    fun semanticHighlights(psiFile: PsiFile): List<Pair<TextRange, TextAttributesKey?>> {
        val customizer = descriptor.lspCustomization.semanticTokensCustomizer as? LspSemanticTokensSupport ?: return emptyList()
        val legend = capabilities?.semanticTokensProvider?.legend ?: return emptyList()
        if (!customizer.shouldAskServerForSemanticTokens(psiFile)) return emptyList()
        val document = FileDocumentManager.getInstance().getDocument(psiFile.virtualFile) ?: return emptyList()
        val data = sendRequestSync(5_000) { it.textDocumentService.semanticTokensFull(SemanticTokensParams(getDocumentIdentifier(psiFile.virtualFile))) }?.data
            ?: return emptyList()
        var line = 0
        var character = 0
        return data.chunked(5).map { (deltaLine, deltaStart, length, type, modifierBits) ->
            character = if (deltaLine == 0) character + deltaStart else deltaStart
            line += deltaLine
            val start = document.getLineStartOffset(line) + character
            val modifiers = legend.tokenModifiers.filterIndexed { index, _ -> modifierBits and (1 shl index) != 0 }
            TextRange(start, start + length) to customizer.getTextAttributesKey(legend.tokenTypes[type], modifiers)
        }
    }

    /**
     * Host side of rename: when the customizer lets the file be renamed here, an in-place rename template
     * (variable LSP_RENAME_PRIMARY) runs in the file's editor while the new name is typed ([whileTyping]); unless
     * that template was broken off, the server's edit is applied to the documents.
     */
    fun rename(psiFile: PsiFile, offset: Int, newName: String, whileTyping: () -> Unit = {}): Boolean {
        val customizer = descriptor.lspCustomization.renameCustomizer as? LspRenameSupport ?: return false
        if (capabilities?.renameProvider == null || !customizer.shouldRunRename(psiFile)) return false
        val document = FileDocumentManager.getInstance().getDocument(psiFile.virtualFile) ?: return false
        val template = EditorFactory.getInstance().getEditors(document).firstOrNull()?.let { editor ->
            val word = Regex("""[\w-]+""").findAll(document.text).firstOrNull { offset in it.range }?.value.orEmpty()
            TemplateManagerImpl.start(editor, mapOf("LSP_RENAME_PRIMARY" to word))
        }
        whileTyping()
        if (template?.isBrokenOff == true) return false
        template?.gotoEnd(false)
        val edit = sendRequestSync(5_000) {
            it.textDocumentService.rename(RenameParams(getDocumentIdentifier(psiFile.virtualFile), position(document, offset), newName))
        } ?: return false
        val changes = edit.changes.orEmpty() + edit.documentChanges.orEmpty().mapNotNull { it.left }.associate { it.textDocument.uri to it.edits }
        changes.forEach { (uri, edits) ->
            val file = VirtualFileManager.getInstance().findFileByUrl(uri) ?: return@forEach
            FileDocumentManager.getInstance().getDocument(file)?.let { applyEdits(it, edits) }
        }
        return changes.isNotEmpty()
    }

    /** Host side of Reformat Code: the server formats the file when the customizer leaves it to the server alone. */
    fun format(file: VirtualFile): Boolean {
        val customizer = descriptor.lspCustomization.formattingCustomizer as? LspFormattingSupport ?: return false
        val serverFormats = capabilities?.documentFormattingProvider?.let { it.left == true || it.isRight } == true
        // ideCanFormatThisFileItself is always false in this stub, whereas the IntelliJ Platform
        // passes whether the IDE has its own formatter for the file, so a customizer that weighs
        // that flag never sees it true here.
        if (!customizer.shouldFormatThisFileExclusivelyByServer(file, false, serverFormats)) return false
        val document = FileDocumentManager.getInstance().getDocument(file) ?: return false
        val edits = sendRequestSync(5_000) {
            // Tab size 4 with spaces is fixed in this stub, whereas the IntelliJ Platform fills
            // the formatting options from the file's code style settings.
            it.textDocumentService.formatting(DocumentFormattingParams(getDocumentIdentifier(file), FormattingOptions(4, true)))
        } ?: return false
        applyEdits(document, edits)
        return true
    }

    private fun position(document: Document, offset: Int): Position =
        document.getLineNumber(offset).let { Position(it, offset - document.getLineStartOffset(it)) }

    private fun applyEdits(document: Document, edits: List<TextEdit>) = WriteCommandAction.runWriteCommandAction(null) {
        fun offset(position: Position) = document.getLineStartOffset(position.line) + position.character
        edits.sortedByDescending { offset(it.range.start) }.forEach { document.replaceString(offset(it.range.start), offset(it.range.end), it.newText) }
    }

    /** Server-to-client messages: logged, stored or answered plainly. */
    private inner class Handler : LspServerNotificationsHandler {
        override fun telemetryEvent(`object`: Any?) {}

        override fun publishDiagnostics(diagnostics: PublishDiagnosticsParams) {
            this@LspServerImpl.diagnostics[diagnostics.uri] = diagnostics
        }

        /**
         * window/showMessage only reaches the log in this stub, while the IntelliJ Platform shows
         * it to the user as a notification; showMessageRequest below likewise logs and answers
         * null at once instead of offering the request's actions to the user.
         */
        override fun showMessage(messageParams: MessageParams) = LOG.info("[${descriptor.presentableName}] ${messageParams.message}")

        override fun showMessageRequest(requestParams: ShowMessageRequestParams): CompletableFuture<MessageActionItem?> {
            LOG.info("[${descriptor.presentableName}] ${requestParams.message}")
            return CompletableFuture.completedFuture(null)
        }

        override fun logMessage(message: MessageParams) = LOG.info("[${descriptor.presentableName}] ${message.message}")

        override fun registerCapability(params: RegistrationParams): CompletableFuture<Void?> = CompletableFuture.completedFuture(null)

        override fun unregisterCapability(params: UnregistrationParams): CompletableFuture<Void?> = CompletableFuture.completedFuture(null)

        override fun configuration(configurationParams: ConfigurationParams): CompletableFuture<List<Any?>> =
            CompletableFuture.completedFuture(configurationParams.items.map { null })

        override fun createProgress(params: WorkDoneProgressCreateParams): CompletableFuture<Void?> = CompletableFuture.completedFuture(null)

        override fun refreshSemanticTokens(): CompletableFuture<Void?> = CompletableFuture.completedFuture(null)
    }

    companion object {
        private val LOG = Logger.getInstance(LspServerImpl::class.java)
    }
}
