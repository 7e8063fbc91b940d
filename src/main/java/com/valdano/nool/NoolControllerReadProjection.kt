/*
 * Keeps, for each open C# editor, a list of controller read declaration offsets fetched from a
 * running Nool LSP server and publishes it through the model held by NoolNativeReferencesService.
 * schedule debounces by cancelling the previous job and waiting 100 ms, then walks the open C#
 * files while the eligibility generation stays the same. projectReads takes a snapshot under a
 * read action and sends the request, retrying on snapshot mismatch. It drops the result if the
 * generation or the document stamp moved in the meantime. The published map records the last
 * accepted generation and stamp per file URL so an unchanged document is not sent again.
 */
package com.valdano.nool

import com.google.gson.Gson
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.platform.lsp.api.LspServerManager
import com.intellij.platform.lsp.api.LspServerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

@Service(Service.Level.PROJECT)
internal class NoolControllerReadProjection(private val project: Project) : Disposable {
    /**
     * A file counts as already published only when both the eligibility generation and the
     * document modification stamp match this key.
     */
    private data class PublishedDocument(val generation: Long, val stamp: Long)

    /**
     * Built inside one read action, so the text, stamp and input hashes all describe the same
     * moment.
     */
    private data class Source(
        val document: Document,
        val key: PublishedDocument,
        val text: String,
        val inputs: List<NoolControllerReadsInput>,
    )

    /**
     * Serialized with Gson as the payload; a generation-only instance carries a null path, an
     * empty hash and no offsets, which is what invalidate sends.
     */
    private data class Publication(
        val generation: Long,
        val path: String? = null,
        val sourceSha256: String = "",
        val offsets: List<Int> = emptyList(),
    )

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Keyed by file URL; holds only keys whose publication got an "ok" reply.
     */
    private val published = ConcurrentHashMap<String, PublishedDocument>()
    private var projection: Job? = null

    fun invalidate(generation: Long) {
        // Dropping every recorded key makes the following schedule call project each open file
        // again.
        published.clear()
        // Runs in its own coroutine, so it is not cancelled when schedule replaces the projection
        // job.
        scope.launch { publish(Publication(generation)) }
        schedule()
    }

    @Synchronized
    fun schedule() {
        if (project.isDisposed || project.isDefault) return
        // Each call cancels the pending job, so a burst of calls within 100 ms leads to a single
        // projection pass.
        projection?.cancel()
        projection = scope.launch {
            delay(100)
            val eligibility = NoolSemanticRouteEligibilityCache.getInstance(project)
            val generation = eligibility.generation
            val files = ReadAction.compute<List<com.intellij.openapi.vfs.VirtualFile>, RuntimeException> {
                FileEditorManager.getInstance(project).openFiles.filter { NoolFileKinds.isCSharp(it) }
            }
            traceProbe("generation=$generation, openCSharp=${files.map { it.name }}")
            for (file in files) {
                // A newer generation stops this pass before the remaining files are requested.
                if (eligibility.generation != generation) return@launch
                projectReads(file, eligibility, generation)
            }
        }
    }

    private suspend fun projectReads(
        file: com.intellij.openapi.vfs.VirtualFile,
        eligibility: NoolSemanticRouteEligibilityCache,
        generation: Long,
    ) {
        // With no running server that supports the file, the file is skipped and nothing is
        // recorded, so a later pass tries it again.
        val server = LspServerManager.getInstance(project)
            .getServersForProvider(NoolLspServerSupportProvider::class.java)
            .firstOrNull { it.state == LspServerState.Running && it.descriptor.isSupportedFile(file) }
            ?: return
        val source = ReadAction.compute<Source?, RuntimeException> {
            val document = FileDocumentManager.getInstance().getDocument(file) ?: return@compute null
            val key = PublishedDocument(generation, document.modificationStamp)
            if (published[file.url] == key) return@compute null
            // Other unsaved documents join the request only when the eligibility cache marks them
            // as controller read inputs and they are C# or .nool files, each given as URI plus the
            // SHA-256 hex of its current text.
            val inputs = FileDocumentManager.getInstance().unsavedDocuments.mapNotNull { candidate ->
                val candidateFile = FileDocumentManager.getInstance().getFile(candidate) ?: return@mapNotNull null
                if (candidateFile == file ||
                    !eligibility.isControllerReadInput(candidateFile.path) ||
                    (!NoolFileKinds.isCSharp(candidateFile) &&
                        !candidateFile.extension.equals("nool", ignoreCase = true))
                ) {
                    return@mapNotNull null
                }
                NoolControllerReadsInput(server.getDocumentIdentifier(candidateFile).uri, sourceHash(candidate.text))
            }
            Source(document, key, document.text, inputs)
        } ?: return
        val params = NoolControllerReadsParams(server.getDocumentIdentifier(file), source.text, source.inputs)
        val response = try {
            // The whole exchange, retries included, is bounded by 15 s; a timeout yields null and
            // the file is skipped.
            withTimeoutOrNull(15_000) {
                var result = server.sendRequest { (it as NoolLsp4jServer).controllerReads(params) }
                // Retry while the server reports a snapshot mismatch and the request still matches the document.
                for (attempt in 0 until 6) {
                    if (
                        result?.status != "snapshot-mismatch" ||
                        eligibility.generation != generation ||
                        source.document.modificationStamp != source.key.stamp
                    ) break
                    // With 6 retries 40 ms apart, at most 7 requests are sent.
                    delay(40)
                    result = server.sendRequest { (it as NoolLsp4jServer).controllerReads(params) }
                }
                result
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            traceProbe("request failed: ${error.message}")
            null
        } ?: return
        traceProbe(
            "${file.name}, status=${response.status}, declarations=${response.declarations.size}, " +
                "inputs=${source.inputs.size}",
        )
        // The response is used only if the status is ok and the generation, stamp, file and
        // project are all still as they were when the request was built.
        if (
            response.status != "ok" ||
            eligibility.generation != generation ||
            source.document.modificationStamp != source.key.stamp ||
            !file.isValid ||
            project.isDisposed
        ) return
        // The stamp is checked again under the read lock because the document may change after the
        // check above; unmappable declarations are dropped, e.g. start offsets 40, 12, 40 become
        // [12, 40].
        val offsets = ReadAction.compute<List<Int>?, RuntimeException> {
            if (source.document.modificationStamp != source.key.stamp) return@compute null
            response.declarations
                .mapNotNull { NoolPlatformNavigationTarget.strictRange(source.document, it)?.startOffset }
                .distinct()
                .sorted()
        } ?: return
        if (eligibility.generation != generation) return
        val publication = Publication(generation, file.path, response.sourceSha256, offsets)
        // The key is recorded only after an "ok" reply, so a failed publication is retried on the
        // next pass.
        if (publish(publication)) published[file.url] = source.key
    }

    private suspend fun publish(publication: Publication): Boolean {
        // Without a model or bind lifetime nothing is sent and the call reports failure.
        val model = NoolNativeReferencesService.getInstance(project).model ?: return false
        val lifetime = model.bindLifetime ?: return false
        return try {
            val result = withTimeoutOrNull(2_000) {
                // A reply slower than 2 s gives null, which counts as failure.
                model.controllerReads.startSuspending(lifetime, Gson().toJson(publication), null)
            }
            traceProbe(
                "generation=${publication.generation}, offsets=${publication.offsets}, " +
                    "RD reply=$result",
            )
            result == "ok"
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            traceProbe("publication failed: ${error.message}")
            false
        }
    }

    private fun traceProbe(message: String) {
        if (System.getenv("NOOL_RIDER_CONTROLLER_READS_PROBE") == "1") {
            LOG.info("Nool controller read projection: $message")
        }
    }

    override fun dispose() {
        scope.cancel()
    }

    /**
     * Each byte becomes two lowercase hex digits, so the result is always 64 characters.
     */
    private fun sourceHash(text: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    companion object {
        private val LOG = Logger.getInstance(NoolControllerReadProjection::class.java)

        fun getInstance(project: Project): NoolControllerReadProjection =
            project.getService(NoolControllerReadProjection::class.java)
    }
}
