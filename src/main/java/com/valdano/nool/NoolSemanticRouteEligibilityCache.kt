/*
 * Precomputes and caches whether a semantic navigation route at a document position resolves to
 * targets, by asking a running Nool language server from background coroutines. Each cache entry
 * is keyed by file, document stamp, position, operation and declaration flag. Caret, mouse, tab
 * and document events schedule debounced precomputation, one job per file. Workspace file changes
 * and package changes bump a generation counter, which clears the store, cancels scheduled and
 * in-flight work, and may restart the server. Every request snapshots the document stamp and the
 * generation, and its answer is published only if both still match and the server's authority has
 * not gone backwards.
 */
package com.valdano.nool

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.event.EditorMouseEvent
import com.intellij.openapi.editor.event.EditorMouseMotionListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.platform.lsp.api.LspServerManager
import com.intellij.platform.lsp.api.LspServerState
import com.intellij.psi.PsiManager
import java.net.URI
import java.nio.file.Path
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.ReferenceContext
import org.eclipse.lsp4j.ReferenceParams
import org.eclipse.lsp4j.TextDocumentIdentifier

/**
 * Project service: start must be called to register listeners, and dispose cancels all background
 * work through its scope.
 */
@Service(Service.Level.PROJECT)
internal class NoolSemanticRouteEligibilityCache(private val project: Project) : Disposable {
    /**
     * Holds published routes; cleared on every invalidation and whenever a published answer comes
     * from a different authority identity.
     */
    private val store = NoolSemanticRouteEligibilityStore()
    /**
     * The supervisor job keeps one failed precomputation from cancelling its siblings, and
     * requests run off the UI thread on the IO dispatcher.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoroutineName("Nool Rider semantic route precomputation"),
    )
    /**
     * Bumped by invalidate; snapshots and stored routes that carry an older value are treated as
     * stale.
     */
    private val cacheGeneration = AtomicLong()
    /**
     * Bumped only when a published route's authority differs from the previous one; exposed as
     * authorityEpoch.
     */
    private val pointerAuthorityEpoch = AtomicLong()
    /**
     * Holds at most one scheduled precomputation per file URL; scheduling again for that URL
     * cancels the earlier job.
     */
    private val scheduledByDocument = ConcurrentHashMap<String, Job>()
    /**
     * Deduplicates concurrent identical requests: the first caller owns the deferred result, and
     * later callers with the same key await it.
     */
    private val requestsInFlight = ConcurrentHashMap<NoolSemanticRouteKey, InFlightRequest>()
    /**
     * True while a refresh pass is queued, so further requests made within its delay merge into
     * that pass.
     */
    private val validationRefreshPending = AtomicBoolean()
    /**
     * Records that at least one merged request asked for a semantic tokens refresh.
     */
    private val semanticTokensRefreshPending = AtomicBoolean()
    /**
     * The last debounced package check; each package metadata event cancels and replaces it.
     */
    private var packageRefreshJob: Job? = null

    /**
     * Root, framework and language package identities joined by newlines; a change triggers
     * invalidation and a server restart.
     */
    @Volatile
    private var activePackageSignature: String? = null

    /**
     * Authority of the last published route, compared on each publish to detect a new server build
     * or revision.
     */
    @Volatile
    private var authorityIdentity: String? = null

    /**
     * Highest server generation seen since the last invalidation; answers with a lower generation
     * are rejected.
     */
    @Volatile
    private var serverWorkspaceGeneration: Long? = null

    /**
     * Authority last used for presentation; invalidate does not reset it, so only a genuinely
     * different authority requests a token refresh.
     */
    @Volatile
    private var presentationAuthorityIdentity: String? = null

    /**
     * Volatile so the unsynchronized fast check in start sees registration; the synchronized block
     * repeats the check to register listeners exactly once.
     */
    @Volatile
    private var started = false
    val generation: Long
        get() = cacheGeneration.get()

    val authorityEpoch: Long
        get() = pointerAuthorityEpoch.get()

    /**
     * Every listener is tied to this service as parent disposable, so dispose removes them along
     * with the coroutine work.
     */
    fun start() {
        if (started || project.isDisposed) {
            return
        }
        synchronized(this) {
            if (started || project.isDisposed) {
                return
            }
            started = true
            activePackageSignature = packageSignature()
            EditorFactory.getInstance().eventMulticaster.addCaretListener(
                object : CaretListener {
                    override fun caretPositionChanged(event: CaretEvent) {
                        // Only editors of this project are handled, because the multicaster
                        // reports caret events from every open project.
                        if (event.editor.project == project) {
                            schedulePrecomputation(event.editor)
                        }
                    }
                },
                this,
            )
            EditorFactory.getInstance().eventMulticaster.addDocumentListener(
                object : DocumentListener {
                    // Reacts only to edits in supported or workspace files that have an editor
                    // open in this project.
                    override fun documentChanged(event: DocumentEvent) {
                        // Any source change makes all stamp-bound semantic facts stale.
                        val file = FileDocumentManager.getInstance().getFile(event.document) ?: return
                        if (!NoolFileKinds.isLanguageServerSupported(file) &&
                            !isSemanticWorkspacePath(file.path)
                        ) {
                            return
                        }
                        val editors = EditorFactory.getInstance().getEditors(event.document, project)
                        if (editors.isEmpty()) {
                            return
                        }

                        // Passing false skips queuing a validation and token refresh on every
                        // keystroke; the editors are then warmed for the new stamp.
                        invalidate(refreshPresentation = false)
                        editors.forEach(::schedulePrecomputation)
                    }
                },
                this,
            )
            EditorFactory.getInstance().eventMulticaster.addEditorMouseMotionListener(
                object : EditorMouseMotionListener {
                    override fun mouseMoved(event: EditorMouseEvent) {
                        if (event.editor.project == project) {
                            // Hovering warms the route for the symbol under the pointer,
                            // converting the mouse point to a document offset first.
                            schedulePrecomputation(
                                event.editor,
                                event.editor.logicalPositionToOffset(event.editor.xyToLogicalPosition(event.mouseEvent.point)),
                            )
                        }
                    }
                },
                this,
            )
            project.messageBus.connect(this).subscribe(
                FileEditorManagerListener.FILE_EDITOR_MANAGER,
                object : FileEditorManagerListener {
                    // On a tab switch, the controller read projection is scheduled and the new
                    // caret position is precomputed without debounce.
                    override fun selectionChanged(event: FileEditorManagerEvent) {
                        NoolControllerReadProjection.getInstance(project).schedule()
                        val editor = FileEditorManager.getInstance(project).selectedTextEditor ?: return
                        schedulePrecomputation(editor, editor.caretModel.offset, debounce = false)
                    }
                },
            )
            ApplicationManager.getApplication().messageBus.connect(this).subscribe(
                VirtualFileManager.VFS_CHANGES,
                object : BulkFileListener {
                    override fun after(events: MutableList<out VFileEvent>) {
                        // Matches on the last path segment after either separator, so both '/' and
                        // '\\' style paths are recognised.
                        if (events.any {
                                it.path.substringAfterLast('/').substringAfterLast('\\') in PACKAGE_METADATA_FILES
                            }
                        ) {
                            schedulePackageRefresh()
                        }
                        // Package metadata can also be a workspace file, in which case both a
                        // package check and an immediate invalidation happen.
                        if (events.none(::isSemanticWorkspaceEvent)) {
                            return
                        }

                        invalidate(refreshPresentation = false)
                        scheduleSelectedEditor()
                    }
                },
            )
        }

        // Reached only by the call that registered the listeners; the earlier returns skip it when
        // already started or disposed.
        scheduleSelectedEditor()
    }

    /**
     * Records the current package signature without restarting, and invalidates with a
     * presentation refresh so tokens and validation catch up with the new server.
     */
    fun serverReady() {
        activePackageSignature = packageSignature()
        invalidate()
        scheduleSelectedEditor()
    }

    /**
     * Shares the same path rule used for invalidation, so the controller projection reacts to
     * exactly the files that reset this cache.
     */
    fun isControllerReadInput(path: String): Boolean =
        isSemanticWorkspacePath(path)

    fun invalidate(refreshPresentation: Boolean = true) {
        // Incremented first, so a request finishing during the rest of this method already sees a
        // newer generation and fails both isCurrent and publish.
        val newGeneration = cacheGeneration.incrementAndGet()
        store.clear()
        // Clearing the authority and server generation lets the next answer set a fresh baseline,
        // even from a lower server generation.
        authorityIdentity = null
        serverWorkspaceGeneration = null
        scheduledByDocument.values.forEach(Job::cancel)
        scheduledByDocument.clear()
        // Cancelling the deferred as well as the owning job wakes callers waiting on a shared
        // result with a cancellation.
        requestsInFlight.values.forEach {
            it.result.cancel()
            it.job.cancel()
        }
        requestsInFlight.clear()
        NoolControllerReadProjection.getInstance(project)
            .invalidate(newGeneration)
        // The refresh always includes semantic tokens here, unlike refreshes triggered by
        // publishes.
        if (refreshPresentation) {
            scheduleAttributeValidationRefresh(refreshSemanticTokens = true)
        }
    }

    /**
     * Returns null when no Unity root resolves; otherwise uses the diagnostic when an identity is
     * missing, so resolution failures also change the signature. Example: root /p, framework
     * identity f1 and language diagnostic d give "/p\nf1\nd".
     */
    private fun packageSignature(): String? {
        val root = NoolUnityProjectLocator.resolve(project) ?: return null
        val framework = NoolUnityProjectLocator.packageResolution(root)
        val language = NoolUnityPackageResolver.resolve(root, "com.nool.language")
        return listOf(
            root.toString(),
            framework.identity ?: framework.diagnostic,
            language.identity ?: language.diagnostic,
        ).joinToString("\n")
    }

    /**
     * A burst of metadata events cancels each earlier job, so only the last event after 250 ms
     * compares signatures.
     */
    private fun schedulePackageRefresh() {
        packageRefreshJob?.cancel()
        packageRefreshJob = scope.launch {
            delay(250)
            if (!project.isDisposed) {
                reconnectForPackageChange()
            }
        }
    }

    /**
     * Compares and stores the signature under the lock, so concurrent checks restart at most once
     * per change; it returns true only when a restart was queued.
     */
    internal fun reconnectForPackageChange(): Boolean {
        val next = packageSignature()
        synchronized(this) {
            if (next == activePackageSignature) {
                return false
            }
            activePackageSignature = next
        }
        invalidate()
        // The restart runs on the UI thread and only if the project is still open and the plugin
        // is enabled at that moment.
        ApplicationManager.getApplication().invokeLater {
            if (!project.isDisposed && NoolProjectSettings.getInstance(project).enabled) {
                NoolLifecycleHistory.recordRestart()
                LspServerManager.getInstance(project).stopAndRestartIfNeeded(
                    NoolLspServerSupportProvider::class.java,
                )
            }
        }
        return true
    }

    /**
     * Synchronous and never contacts the server; the key uses the document's current stamp, so any
     * edit since precomputation yields unknown.
     */
    fun cachedRouteEligibility(
        file: VirtualFile,
        document: Document,
        position: Position,
        operation: String,
        includeDeclaration: Boolean,
    ): NoolCachedSemanticRoute = currentRoute(key(file, document, position, operation, includeDeclaration))

    /**
     * A stored route stamped with an older cache generation is reported as unknown; a route
     * without a generation is returned unchanged.
     */
    private fun currentRoute(key: NoolSemanticRouteKey): NoolCachedSemanticRoute {
        val route = store.lookup(key)
        val routeGeneration = route.cacheGeneration
        return if (routeGeneration == null || routeGeneration == cacheGeneration.get()) {
            route
        } else {
            NoolSemanticRouteEligibilityStore.UNKNOWN_ROUTE
        }
    }

    fun resolveAttributeForValidation(
        file: VirtualFile,
        document: Document,
        position: Position,
    ) {
        // Publishing the resolved route schedules any needed validation refresh; the result itself is unused.
        resolveAfterActualInvocation(file, document, position, "definition", false) {}
    }

    // Coalesces refresh requests into one pass on the UI thread after a short delay.
    private fun scheduleAttributeValidationRefresh(refreshSemanticTokens: Boolean = false) {
        // The token flag is set before the pending check, so a request arriving while a pass is
        // queued still gets tokens refreshed by that pass.
        if (refreshSemanticTokens) {
            semanticTokensRefreshPending.set(true)
        }
        if (!validationRefreshPending.compareAndSet(false, true)) {
            return
        }
        // After 50 ms the pass runs on the UI thread; it clears the pending flag before reading
        // the token flag, so later requests start a new pass.
        scope.launch {
            delay(50)
            ApplicationManager.getApplication().invokeLater {
                validationRefreshPending.set(false)
                val refreshTokens = semanticTokensRefreshPending.getAndSet(false)
                if (!project.isDisposed && !project.isDefault && refreshTokens) {
                    // Running servers republish their semantic tokens.
                    LspServerManager.getInstance(project)
                        .getServersForProvider(NoolLspServerSupportProvider::class.java)
                        .filter { it.state == LspServerState.Running }
                        .forEach { server ->
                            (server.descriptor as? NoolLspServerDescriptor)
                                ?.refreshSemanticTokens()
                        }
                }
                if (!project.isDisposed) {
                    // Under a write action, each open supported file has its XML presentation
                    // invalidated and its highlighting daemon restarted.
                    ApplicationManager.getApplication().runWriteAction {
                        FileEditorManager.getInstance(project).openFiles
                            .filter(NoolFileKinds::isLanguageServerSupported)
                            .forEach { file ->
                                val psi = PsiManager.getInstance(project).findFile(file) ?: return@forEach
                                invalidateNoolXmlPresentation(psi)
                                DaemonCodeAnalyzer.getInstance(project).restart(psi)
                            }
                    }
                }
            }
        }
    }

    /**
     * Uses the caret offset with the default debounce.
     */
    fun schedulePrecomputation(editor: Editor) {
        schedulePrecomputation(editor, editor.caretModel.offset)
    }

    /**
     * Filters to this project's supported files, then maps the offset to the symbol offset used
     * for routing before converting it to an LSP position.
     */
    private fun schedulePrecomputation(
        editor: Editor,
        offset: Int,
        debounce: Boolean = true,
    ) {
        if (project.isDisposed || editor.project != project) {
            return
        }
        val file = editor.virtualFile ?: FileDocumentManager.getInstance().getFile(editor.document) ?: return
        if (!NoolFileKinds.isLanguageServerSupported(file)) {
            return
        }
        val routeOffset = NoolReferenceSourceOffsets.caretSymbolOffset(editor.document, offset)
        val position = lspPositionAt(
            editor.document,
            routeOffset,
        )
        schedulePrecomputation(file, editor.document, position, debounce)
    }

    fun schedulePrecomputation(
        file: VirtualFile,
        document: Document,
        position: Position,
        debounce: Boolean = true,
    ) {
        if (project.isDisposed || !file.isValid || !NoolFileKinds.isLanguageServerSupported(file)) {
            return
        }

        // The position is copied because lsp4j positions are mutable, and later changes by the
        // caller must not alter this snapshot or its key.
        val snapshot = SourceSnapshot(
            file = file,
            document = document,
            modificationStamp = document.modificationStamp,
            position = Position(position.line, position.character),
            cacheGeneration = cacheGeneration.get(),
        )
        // Started lazily so the job is stored in scheduledByDocument before it runs; otherwise an
        // undebounced job could remove itself before the put and leave a finished job in the map.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            if (debounce) {
                delay(PRECOMPUTE_DEBOUNCE_MILLISECONDS)
            }
            if (isCurrent(snapshot)) {
                precompute(snapshot)
            }
        }
        // put returns the previous job for this URL, which is cancelled, so only the latest
        // position per file is computed.
        scheduledByDocument.put(file.url, job)?.cancel()
        job.start()
    }

    /**
     * On a cache hit, the callback still runs asynchronously on the scope. On a miss, a request is
     * issued without starting a server, and the callback is skipped for unknown results or a
     * disposed project.
     */
    fun resolveAfterActualInvocation(
        file: VirtualFile,
        document: Document,
        position: Position,
        operation: String,
        includeDeclaration: Boolean,
        onResolved: (NoolCachedSemanticRoute) -> Unit,
    ) {
        if (project.isDisposed || !file.isValid) {
            return
        }

        cachedRouteEligibility(file, document, position, operation, includeDeclaration).let { route ->
            if (route.eligibility != NoolRouteEligibility.UNKNOWN) {
                scope.launch {
                    onResolved(route)
                }
                return
            }
        }
        val snapshot = SourceSnapshot(
            file,
            document,
            document.modificationStamp,
            Position(position.line, position.character),
            cacheGeneration.get(),
        )
        scope.launch {
            val route = request(snapshot, operation, includeDeclaration)
            if (route.eligibility != NoolRouteEligibility.UNKNOWN && !project.isDisposed) {
                onResolved(route)
            }
        }
    }

    // Makes sure a server is available, then requests the route for the document's current state.
    internal suspend fun resolveForActualInvocation(
        file: VirtualFile,
        document: Document,
        position: Position,
        operation: String,
        includeDeclaration: Boolean = false,
    ): NoolCachedSemanticRoute {
        // Returns unknown when no server can be started or none becomes ready within the wait.
        if (!ensureServerForActualInvocation(file)) {
            return NoolSemanticRouteEligibilityStore.UNKNOWN_ROUTE
        }
        val snapshot = SourceSnapshot(
            file = file,
            document = document,
            modificationStamp = document.modificationStamp,
            position = position,
            cacheGeneration = cacheGeneration.get(),
        )
        return request(snapshot, operation, includeDeclaration)
    }

    // Starts a server for the file when none is running and waits briefly for it to become ready.
    internal suspend fun ensureServerForActualInvocation(file: VirtualFile): Boolean {
        val lspServerManager = LspServerManager.getInstance(project)
        // Any running Nool server counts here, whether or not it supports this particular file.
        val noolServersRunning = lspServerManager
            .getServersForProvider(NoolLspServerSupportProvider::class.java)
            .any { it.state == LspServerState.Running }
        if (!noolServersRunning) {
            val descriptor = NoolLspDescriptorFactory.create(project, file) ?: return false
            lspServerManager.ensureServerStarted(
                NoolLspServerSupportProvider::class.java,
                descriptor,
            )
            // withTimeoutOrNull yields null after five seconds, and comparing with true makes both
            // a timeout and a false readiness result fail.
            return withTimeoutOrNull(5_000) { lspServerManager.awaitServerReady() } == true
        }
        return true
    }

    /**
     * Uses the end-of-document position, which request treats as asking about the resource itself.
     */
    internal suspend fun resolveResourceAfterActualInvocation(
        file: VirtualFile,
        document: Document,
    ): NoolCachedSemanticRoute =
        resolveForActualInvocation(
            file = file,
            document = document,
            position = lspPositionAt(document, document.textLength),
            operation = "references",
        )

    private fun scheduleSelectedEditor() {
        // Runs on the UI thread, where the selected editor and its caret are read.
        ApplicationManager.getApplication().invokeLater {
            if (!project.isDisposed) {
                FileEditorManager.getInstance(project).selectedTextEditor?.let(::schedulePrecomputation)
            }
        }
    }

    internal suspend fun precompute(source: SourceSnapshot) {
        // The two-argument remove drops only this job's own entry, so a newer job for the same URL
        // stays scheduled.
        currentCoroutineContext()[Job]?.let { scheduledByDocument.remove(source.file.url, it) }

        // The three requests run in order. When a C# file is also supported, the third has the
        // same key as the second and is served from the cache or the in-flight entry.
        val standardRouteHasReferences = NoolFileKinds.isCSharp(source.file)
        request(source, "definition", includeDeclaration = false)
        request(source, "references", includeDeclaration = standardRouteHasReferences)
        if (!NoolFileKinds.isSupported(source.file)) {
            return
        }
        request(source, "references", includeDeclaration = true)
    }

    // Identical concurrent requests share one in-flight result.
    private suspend fun request(
        source: SourceSnapshot,
        operation: String,
        includeDeclaration: Boolean,
    ): NoolCachedSemanticRoute {
        // The key uses the snapshot's stamp rather than the document's current one, so the answer
        // is stored for the text that was asked about.
        val key = key(
            source.file,
            source.document,
            source.position,
            operation,
            includeDeclaration,
            source.modificationStamp,
        )
        currentRoute(key).let { cached ->
            if (cached.eligibility != NoolRouteEligibility.UNKNOWN) {
                return cached
            }
        }
        // Without a job in the context, the request cannot be registered for sharing or
        // cancellation, so it reports unknown.
        val job = currentCoroutineContext()[Job] ?: return NoolSemanticRouteEligibilityStore.UNKNOWN_ROUTE
        val inFlight = InFlightRequest(job, CompletableDeferred())
        // The losing caller awaits the winner's deferred; if the winner is cancelled, that await
        // throws a cancellation as well.
        requestsInFlight.putIfAbsent(key, inFlight)?.let { return it.result.await() }
        try {
            NoolRiderSemanticFaultInjection.beforeBackgroundRequest()
            // Uses the first running server that supports the file; when there is none, the
            // deferred is still completed so that waiters are released.
            val server = LspServerManager.getInstance(project)
                .getServersForProvider(NoolLspServerSupportProvider::class.java)
                .firstOrNull {
                    it.state == LspServerState.Running && it.descriptor.isSupportedFile(source.file)
                }
                ?: return inFlight.complete(NoolSemanticRouteEligibilityStore.UNKNOWN_ROUTE)

            // A references request at the end of a Nool document asks about the resource itself.
            val resourceContext = operation == "references" &&
                NoolFileKinds.isSupported(source.file) &&
                source.position == lspPositionAt(source.document, source.document.textLength)
            val response = if (resourceContext) {
                val locations = withTimeoutOrNull(PRECOMPUTE_TIMEOUT_MILLISECONDS) {
                    server.sendRequest {
                        it.textDocumentService.references(
                            ReferenceParams(
                                TextDocumentIdentifier(server.descriptor.getFileUri(source.file)),
                                source.position,
                                ReferenceContext(includeDeclaration),
                            ),
                        )
                    }
                } ?: return inFlight.complete(NoolSemanticRouteEligibilityStore.UNKNOWN_ROUTE)
                resourceResponse(locations)
            } else {
                // Unsaved documents send their full text, read under a read action, so the server
                // sees unsaved edits; saved documents send null.
                val fullText = ReadAction.compute<String?, RuntimeException> {
                    if (FileDocumentManager.getInstance().isDocumentUnsaved(source.document)) {
                        source.document.text
                    } else {
                        null
                    }
                }
                withTimeoutOrNull(PRECOMPUTE_TIMEOUT_MILLISECONDS) {
                    requestSemanticTargets(server, source, operation, includeDeclaration, fullText)
                } ?: return inFlight.complete(NoolSemanticRouteEligibilityStore.UNKNOWN_ROUTE)
            }
            // An answer that arrives after an edit or an invalidation is returned as unknown and
            // is not stored.
            if (!isCurrent(source)) {
                return inFlight.complete(NoolSemanticRouteEligibilityStore.UNKNOWN_ROUTE)
            }
            val targets = response.targets.orEmpty()
            // An empty answer that is not authoritative stays unknown rather than a definite NO.
            if (targets.isEmpty() && !response.authoritative) {
                return inFlight.complete(NoolSemanticRouteEligibilityStore.UNKNOWN_ROUTE)
            }
            // For references, targets that are the queried symbol itself do not count. Example: a
            // reply containing only the declaration under the cursor gives NO, while a reference
            // in another file gives YES.
            val externalTargets = when (operation) {
                "references" -> targets.filter {
                    isExternalReference(source.file, source.position, it)
                }
                else -> targets
            }

            // All targets are kept even though eligibility uses only the external ones, and blank
            // revision or build values become null.
            val route = NoolCachedSemanticRoute(
                if (externalTargets.isEmpty()) NoolRouteEligibility.NO else NoolRouteEligibility.YES,
                targets,
                response.graphRevision?.takeIf(String::isNotBlank),
                response.graphBuildId?.takeIf(String::isNotBlank),
                source.cacheGeneration,
                response.authoritative,
                response.workspaceGeneration,
            )
            // A rejected publish hands unknown to this caller and every waiter, never a route that
            // was not stored.
            return inFlight.complete(if (publishFromAuthority(key, route)) route else NoolSemanticRouteEligibilityStore.UNKNOWN_ROUTE)
        } catch (cancellation: CancellationException) {
            // Waiters receive the same cancellation before it is rethrown to the owner.
            inFlight.result.cancel(cancellation)
            throw cancellation
        } catch (exception: Exception) {
            // Any other failure, including a server error, becomes unknown for the caller and the
            // waiters.
            return inFlight.complete(NoolSemanticRouteEligibilityStore.UNKNOWN_ROUTE)
        } finally {
            // The conditional remove deletes only this request's own entry.
            requestsInFlight.remove(key, inFlight)
        }
    }

    private fun InFlightRequest.complete(route: NoolCachedSemanticRoute): NoolCachedSemanticRoute {
        result.complete(route)
        return route
    }

    /**
     * The authority is the server generation as text, or else the revision and build id joined by
     * "/". Example: revision r5 and build b2 give "r5/b2"; with neither, authority tracking is
     * left unchanged.
     */
    private fun publishFromAuthority(
        key: NoolSemanticRouteKey,
        route: NoolCachedSemanticRoute,
    ): Boolean {
        val serverGeneration = route.serverGeneration
        val authority = serverGeneration?.toString()
            ?: listOfNotNull(route.graphRevision, route.graphBuildId)
                .takeIf { it.isNotEmpty() }
                ?.joinToString("/")
        var semanticTokenIdentityChanged = false
        // Locking on the store keeps the generation checks, authority switch and publish together
        // as one step.
        val refreshValidation = synchronized(store) {
            val routeGeneration = route.cacheGeneration
            // Routes not stamped with the current cache generation are not published.
            if (routeGeneration == null || routeGeneration != cacheGeneration.get()) {
                return false
            }
            // Answers from an older server generation are discarded.
            val knownGeneration = serverWorkspaceGeneration
            // Example: if the known generation is 7, an answer with 6 is rejected, while 8 is
            // accepted and becomes the new known generation.
            if (serverGeneration != null && knownGeneration != null && serverGeneration < knownGeneration) {
                return false
            }
            serverGeneration?.let { serverWorkspaceGeneration = it }

            val current = store.lookup(key)
            val authorityChanged =
                authority != null &&
                    authorityIdentity?.let { it != authority } == true
            // A different authority clears every route from the old one and bumps the epoch; the
            // first authority after an invalidation does not count as a change.
            if (authorityChanged) {
                store.clear()
                pointerAuthorityEpoch.incrementAndGet()
            }
            authority?.let { authorityIdentity = it }
            // Compared with the presentation identity, which survives invalidation, so a restart
            // that keeps the same authority does not refresh tokens.
            semanticTokenIdentityChanged = authority != null && authority != presentationAuthorityIdentity
            authority?.let { presentationAuthorityIdentity = it }
            store.publish(key, route)
            // Validation is refreshed only when the authority or directive declarations change.
            semanticTokenIdentityChanged ||
                authorityChanged ||
                current.targets.any { it.nodeKind == "DirectiveDeclaration" } ||
                route.targets.any { it.nodeKind == "DirectiveDeclaration" }
        }
        if (refreshValidation) {
            scheduleAttributeValidationRefresh(
                refreshSemanticTokens = semanticTokenIdentityChanged,
            )
        }
        // Returns true whenever the route was stored, whether or not a refresh was scheduled.
        return true
    }

    /**
     * A snapshot is current only while the project is open, the file is valid, the stamp is
     * unchanged and no invalidation has happened since it was taken.
     */
    internal fun isCurrent(snapshot: SourceSnapshot): Boolean =
        !project.isDisposed &&
            snapshot.file.isValid &&
            snapshot.document.modificationStamp == snapshot.modificationStamp &&
            snapshot.cacheGeneration == generation

    private fun key(
        file: VirtualFile,
        document: Document,
        position: Position,
        operation: String,
        includeDeclaration: Boolean,
        modificationStamp: Long = document.modificationStamp,
    ): NoolSemanticRouteKey =
        NoolSemanticRouteKey(
            file.url,
            modificationStamp,
            position.line,
            position.character,
            operation,
            includeDeclaration,
        )

    /**
     * Paths that cannot be resolved count as external, as do targets in another file or whose
     * selection range does not contain the source position.
     */
    private fun isExternalReference(
        sourceFile: VirtualFile,
        sourcePosition: Position,
        target: NoolSemanticNavigationTarget,
    ): Boolean {
        val source = runCatching { Path.of(sourceFile.path).toAbsolutePath().normalize() }.getOrNull()
        val targetFile = runCatching { Path.of(URI(target.uri)).toAbsolutePath().normalize() }.getOrNull()
        return source == null || targetFile == null || targetFile != source || !target.selectionRange.contains(sourcePosition)
    }

    private fun isSemanticWorkspaceEvent(event: VFileEvent): Boolean = isSemanticWorkspacePath(event.path)

    // Decides whether a file under the project can affect semantic routes.
    private fun isSemanticWorkspacePath(sourcePath: String): Boolean {
        // Without a project base path, no file is considered part of the workspace.
        val workspaceRoot = project.basePath?.let { Path.of(it).toAbsolutePath().normalize() } ?: return false
        val path = runCatching { Path.of(sourcePath).toAbsolutePath().normalize() }.getOrNull() ?: return false
        if (!path.startsWith(workspaceRoot)) {
            return false
        }
        // Build output and tool directories are ignored.
        val relative = workspaceRoot.relativize(path)
        // Segments are compared in lowercase. Example: Library/x.cs is ignored, and so is
        // Assets/Build/a.cs, because "build" is in the set.
        if (relative.any { it.toString().lowercase(Locale.ROOT) in IGNORED_WORKSPACE_SEGMENTS }) {
            return false
        }
        val name = path.fileName?.toString()?.lowercase(Locale.ROOT) ?: return false
        val extension = name.substringAfterLast('.', "")
        // Names are lowercased first, so Foo.CS matches the extension cs and Manifest.json matches
        // manifest.json.
        return extension in SEMANTIC_WORKSPACE_EXTENSIONS || name in SEMANTIC_WORKSPACE_FILES
    }

    /**
     * Cancels individual jobs and deferreds before the whole scope, so waiters on shared results
     * are woken.
     */
    override fun dispose() {
        packageRefreshJob?.cancel()
        scheduledByDocument.values.forEach(Job::cancel)
        requestsInFlight.values.forEach {
            it.result.cancel()
            it.job.cancel()
        }
        scheduledByDocument.clear()
        requestsInFlight.clear()
        store.clear()
        scope.cancel()
    }

    /**
     * The owning request's job and the deferred that every duplicate caller awaits.
     */
    private data class InFlightRequest(
        val job: Job,
        val result: CompletableDeferred<NoolCachedSemanticRoute>,
    )

    /**
     * The document state a request was made for; isCurrent compares it with the live document and
     * generation.
     */
    internal data class SourceSnapshot(
        val file: VirtualFile,
        val document: Document,
        val modificationStamp: Long,
        val position: Position,
        val cacheGeneration: Long,
    )

    companion object {
        /**
         * Debounce for caret, mouse and edit events; tab switches bypass it.
         */
        private const val PRECOMPUTE_DEBOUNCE_MILLISECONDS = 75L
        private const val PRECOMPUTE_TIMEOUT_MILLISECONDS = 30_000L
        /**
         * Lowercase, matching the lowercased extension in isSemanticWorkspacePath.
         */
        private val SEMANTIC_WORKSPACE_EXTENSIONS =
            setOf("cs", "nool", "nuss", "ntss", "asmdef", "asmref")
        private val SEMANTIC_WORKSPACE_FILES =
            setOf(
                "manifest.json",
                "packages-lock.json",
                "authoring-catalog.json",
                "nool-authoring-catalog.json",
                "projectresolution.json",
                "build-provenance.json",
            )

        // Changes to these files can change package resolution and lead to a server restart.
        private val PACKAGE_METADATA_FILES =
            SEMANTIC_WORKSPACE_FILES + setOf(
                "projectResolution.json", "package.json", "build-provenance.json",
                "com.nool.framework", "com.nool.language",
            )
        /**
         * Matched against each lowercased segment of the path relative to the project base path.
         */
        private val IGNORED_WORKSPACE_SEGMENTS =
            setOf(".artifacts", ".git", ".gradle", "bin", "build", "library", "logs", "obj", "temp")

        /**
         * Returns the project-level instance of this service.
         */
        fun getInstance(project: Project): NoolSemanticRouteEligibilityCache = project.getService(NoolSemanticRouteEligibilityCache::class.java)
    }
}
