/*
 * Drives and checks the Nool language server from inside Rider: it finds the running Nool server
 * for a source file, polls that server's workspace semantic status through a custom request, and
 * copies the status and trace events into probe-side records. Definition requests are recognised
 * by matching each request's trace events against a warm pattern (cache hit) or a dirty pattern
 * (invalidate, rebuild, publish, then cache miss). Their timings come from the UTC timestamps on
 * those events. Editor edits go through a write command on the UI thread and are committed to PSI.
 * Probe inputs are read from environment variables and resolved to local virtual files.
 */
package com.valdano.nool

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.lsp.api.LspServer
import com.intellij.platform.lsp.api.LspServerManager
import com.intellij.platform.lsp.api.LspServerState
import com.intellij.psi.PsiDocumentManager
import java.nio.file.Path
import java.time.Duration
import java.time.Instant
import org.eclipse.lsp4j.services.LanguageServer

internal object NoolRiderEditorProbe {
    /**
     * The exact event sequence for a definition answered straight from cache; a request whose
     * events differ in count or order is dropped.
     */
    private val WARM_DEFINITION_TRACE = listOf(
        NoolLspTraceEvents.requestStarted,
        NoolLspTraceEvents.cacheHit,
        NoolLspTraceEvents.responseReturned,
    )
    /**
     * The sequence for a definition that arrived after an edit invalidated the snapshot, so it
     * waits for a query and a publish before missing the cache and answering.
     */
    private val DIRTY_DEFINITION_TRACE = listOf(
        NoolLspTraceEvents.requestStarted,
        NoolLspTraceEvents.invalidated,
        NoolLspTraceEvents.requested,
        NoolLspTraceEvents.queryStarted,
        NoolLspTraceEvents.queryFinished,
        NoolLspTraceEvents.published,
        NoolLspTraceEvents.cacheMiss,
        NoolLspTraceEvents.responseReturned,
    )

    /**
     * Request ids already in previousRequestIds are skipped, so repeated calls report only new
     * requests; groupBy keeps each request's events in their list order, which is the order the
     * pattern comparison relies on.
     */
    private fun completedDefinitionRequests(
        recentTraceEvents: List<NoolProbeSemanticTraceEvent>,
        previousRequestIds: Set<String>,
    ): List<CompletedDefinitionRequest> =
        recentTraceEvents
            .filter { it.requestId !in previousRequestIds }
            .groupBy { it.requestId }
            .mapNotNull { (requestId, events) ->
                val traceEvents = events.map { it.event }
                if (traceEvents != WARM_DEFINITION_TRACE && traceEvents != DIRTY_DEFINITION_TRACE) return@mapNotNull null
                // For a matching trace, the first event is the request start and the last is the
                // response, so their difference is the total request time.
                val requested = events.first()
                val completed = events.last()
                val queryStarted = events.first { it.event == "query started" }
                val queryFinished = events.first { it.event == "query finished" }
                CompletedDefinitionRequest(
                    requestId,
                    elapsedMilliseconds(requested, completed),
                    elapsedMilliseconds(queryStarted, queryFinished),
                    traceEvents,
                )
            }

    /**
     * Accepts exactly one revision step with no build running: either the revision was only
     * requested (published and build count unchanged) or it was built and published with exactly
     * one extra build. Example: previous revision 4 with 2 builds; requested 5, published 5,
     * builds 3 passes; requested 5, published 4, builds 2 passes; requested 6 fails.
     */
    internal fun isSettledSingleRevisionTransition(
        status: NoolProbeWorkspaceSemanticStatus,
        previousRevision: Long,
        previousBuildCount: Int,
    ): Boolean {
        val nextRevision = previousRevision + 1
        val invalidatedWithoutBuild = status.publishedRevision == previousRevision &&
            status.buildCount == previousBuildCount
        val automaticallyPublished = status.publishedRevision == nextRevision &&
            status.buildCount == previousBuildCount + 1
        return !status.buildInFlight &&
            status.requestedRevision == nextRevision &&
            (invalidatedWithoutBuild || automaticallyPublished)
    }

    private fun elapsedMilliseconds(started: NoolProbeSemanticTraceEvent, completed: NoolProbeSemanticTraceEvent): Long {
        val start = Instant.parse(started.timestampUtc)
        val end = Instant.parse(completed.timestampUtc)
        // Clamped at zero, so out-of-order timestamps give 0 rather than a negative duration.
        return Duration.between(start, end).toMillis().coerceAtLeast(0)
    }

    /**
     * Takes the first running server from the Nool provider that supports the file, and fails
     * rather than returning null when there is none.
     */
    private fun semanticServer(project: Project, sourceFile: VirtualFile): LspServer =
        LspServerManager.getInstance(project)
            .getServersForProvider(NoolLspServerSupportProvider::class.java)
            .firstOrNull { server -> server.state == LspServerState.Running && server.descriptor.isSupportedFile(sourceFile) }
            ?: error("Rider has no running Nool Language Server for ${sourceFile.path}.")

    private fun finalizeSemanticNavigationPerformance(
        evidence: NoolRiderProbeEvidence,
        project: Project,
        sourceFile: VirtualFile,
    ) {
        val servers = LspServerManager.getInstance(project)
            .getServersForProvider(NoolLspServerSupportProvider::class.java)
            .filter { it.state == LspServerState.Running && it.descriptor.isSupportedFile(sourceFile) }
        // Exactly one running server must claim the file; zero or duplicates fail before any
        // waiting.
        check(servers.size == 1) { "Rider started ${servers.size} Nool Language Servers for one consumer workspace." }
        // Settled means no build is running and the published revision has caught up with the
        // requested one.
        val finalStatus = awaitSemanticStatus(servers.single(), "shared semantic revision after all graph routes") { status ->
            !status.buildInFlight && status.publishedRevision == status.requestedRevision
        }
        evidence.finalizeSemanticPerformance(finalStatus, servers.size)
    }

    // Polls the server status every 125 ms, 240 times, ignoring failed requests.
    private fun awaitSemanticStatus(
        server: LspServer,
        description: String,
        predicate: (NoolProbeWorkspaceSemanticStatus) -> Boolean,
    ): NoolProbeWorkspaceSemanticStatus {
        // The 30 seconds in the error counts only the sleeps; each sync request can block for up
        // to 3,000 ms more, so the real wait can be longer.
        repeat(240) {
            // runCatching turns a timeout, a missing Nool service or a result of another type into
            // null, so that attempt just retries.
            val status = runCatching {
                server.sendRequestSync(3_000) { languageServer: LanguageServer ->
                    val service = languageServer.textDocumentService as? NoolTextDocumentService
                        ?: error("Nool text document service is unavailable.")
                    service.semanticStatus()
                } as NoolServerStatus
            }.getOrNull()?.workspaceSemantic?.let(::semanticStatus)
            if (status != null && predicate(status)) return status
            Thread.sleep(125)
        }
        error("Rider did not observe $description within 30 seconds.")
    }

    /**
     * Copies every field in the same order, and trace events keep their server order, which
     * completedDefinitionRequests depends on.
     */
    private fun semanticStatus(status: NoolWorkspaceSemanticStatus): NoolProbeWorkspaceSemanticStatus =
        NoolProbeWorkspaceSemanticStatus(
            status.requestedRevision,
            status.publishedRevision,
            status.buildCount,
            status.retainedSnapshotCount,
            status.buildInFlight,
            status.lastBuildMilliseconds,
            status.lastBuildAllocatedBytes,
            status.lastDefinitionRequestId,
            status.lastDefinitionUri,
            status.lastDefinitionRequestMilliseconds,
            status.lastDefinitionQueryMilliseconds,
            status.recentTraceEvents.map { event ->
                NoolProbeSemanticTraceEvent(
                    event.event,
                    event.requestId,
                    event.timestampUtc,
                )
            },
        )

    private fun replaceEditorText(project: Project, editor: Editor, text: String) {
        // invokeAndWait blocks the calling thread until the write on the UI thread finishes, and
        // the commit brings PSI in line with the new text before returning.
        ApplicationManager.getApplication().invokeAndWait {
            WriteCommandAction.runWriteCommandAction(project) {
                editor.document.setText(text)
                PsiDocumentManager.getInstance(project).commitDocument(editor.document)
            }
        }
    }

    /**
     * Unset and blank values both count as missing; the path is made absolute and normalised.
     */
    private fun configuredProbePath(environmentVariable: String): Path =
        System.getenv(environmentVariable)
            ?.takeIf { it.isNotBlank() }
            ?.let { Path.of(it).toAbsolutePath().normalize() }
            ?: error("$environmentVariable is missing.")

    private fun configuredProbeText(environmentVariable: String): String =
        System.getenv(environmentVariable)?.takeIf { it.isNotBlank() }
            ?: error("$environmentVariable is missing.")

    /**
     * Backslashes become forward slashes for the VFS lookup, and the refresh lets a file created
     * on disk after VFS start be found.
     */
    private fun probeFile(path: Path): VirtualFile =
        LocalFileSystem.getInstance().refreshAndFindFileByPath(path.toString().replace('\\', '/'))
            ?: error("Rider editor probe source was not found: $path")

    // Picks the first class named in a Nool class attribute that has exactly one NUSS declaration
    // shared by the authored sources.
    private fun sharedClassTarget(
        noolSource: String,
        nussSource: String,
        siblingStyleSources: List<String>,
    ): NoolClassSelectorProbeTarget =
        Regex("""\bclass\s*=\s*"([^"]+)"""")
            .findAll(noolSource)
            .flatMap { match -> match.groupValues[1].splitToSequence(' ') }
            .filter { it.isNotBlank() }
            .distinct()
            .mapNotNull { candidate -> sharedClassTargetFor(nussSource, siblingStyleSources, candidate) }
            .firstOrNull()
            ?: error("The Rider probe found no class with exactly one NUSS declaration shared by the authored sources.")

}
