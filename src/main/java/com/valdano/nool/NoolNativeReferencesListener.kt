/*
 * Answers references requests arriving over an RD model by asking the running Nool language server
 * and replying with a JSON array of locations. When the extension is created, the model is stored
 * on the project service, and a handler is installed that starts one IO coroutine per request. The
 * RdTask returned to the caller is completed with JSON, with "[]" on a text mismatch or an error,
 * or with the cancellation. Each request records the cache generation and the document stamp
 * before calling the server, and drops the results if either changed or the project was disposed.
 */
package com.valdano.nool

import com.google.gson.Gson
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.platform.lsp.api.LspServerManager
import com.intellij.platform.lsp.api.LspServerState
import com.jetbrains.rd.framework.RdTaskResult
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.protocol.SolutionExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.eclipse.lsp4j.Position

class NoolNativeReferencesListener : SolutionExtListener<NoolNativeReferencesModel>
{
    override fun extensionCreated(
        lifetime: Lifetime,
        session: ClientProjectSession,
        model: NoolNativeReferencesModel
    )
    {
        val project = session.project
        // The model stays published only while the lifetime lives; the termination handler below
        // resets it to null.
        NoolNativeReferencesService.getInstance(project).model = model
        NoolControllerReadProjection.getInstance(project)
            .invalidate(NoolSemanticRouteEligibilityCache.getInstance(project).generation)
        Logger.getInstance(NoolNativeReferencesListener::class.java)
            .info("Nool native reference RD bridge attached.")
        // One scope is shared by every request of this model, so cancelling it at termination
        // stops all in-flight lookups together.
        val scope = CoroutineScope(Dispatchers.IO)
        lifetime.onTermination {
            NoolNativeReferencesService.getInstance(project).model = null
            scope.cancel()
        }
        // Each call brings its own request lifetime, which createReferenceTask ties to that call's
        // coroutine job.
        model.references.set { requestLifetime, json ->
            createReferenceTask(scope, project, requestLifetime, json)
        }
    }

    private fun createReferenceTask(
        scope: CoroutineScope,
        project: Project,
        requestLifetime: Lifetime,
        json: String
    ): RdTask<String>
    {
        // The task is returned at once and completed later by the coroutine, so the RD caller does
        // not block on the server.
        val task = RdTask<String>()
        val job = scope.launch {
            try
            {
                val request = Gson().fromJson(json, NoolNativeReferenceRequest::class.java)
                val source = VirtualFileManager.getInstance().findFileByUrl(request.uri)
                val cache = NoolSemanticRouteEligibilityCache.getInstance(project)
                // The generation is captured before the slow server call so that a change made
                // during the call can be detected afterwards.
                val generation = cache.generation
                val snapshot = source?.let {
                    // The document and its modification stamp are read together under one read
                    // action, so the staleness check compares against this exact version.
                    ReadAction.compute<DocumentSnapshot?, RuntimeException> {
                        FileDocumentManager.getInstance().getDocument(it)?.let {
                            document -> DocumentSnapshot(document.modificationStamp, document)
                        }
                    }
                }
                // The caller's text no longer matches the open document, so no references are reported.
                if (request.sourceText != null && snapshot?.document?.text != request.sourceText)
                {
                    // This branch is also taken when the URI resolves to no file or no document,
                    // because the null text cannot equal a non-null sourceText.
                    task.set("[]")
                    return@launch
                }
                // The first running server of this provider that supports the file is used; with
                // none, targets stays null.
                val server = source?.let {
                    LspServerManager.getInstance(project).getServersForProvider(NoolLspServerSupportProvider::class.java)
                        .firstOrNull { server -> server.state == LspServerState.Running && server.descriptor.isSupportedFile(it) }
                }
                // A server that does not answer within 5,000 ms yields null targets rather than an
                // exception.
                val targets = if (server != null && source != null) withTimeoutOrNull(5_000) {
                    server.sendRequest { languageServer ->
                        (languageServer as NoolLsp4jServer).semanticTargets(
                            NoolSemanticTargetsParams().apply {
                                textDocument = server.getDocumentIdentifier(source)
                                // Line and character are passed through unchanged; LSP positions
                                // are zero-based.
                                position = Position(request.line, request.character)
                                operation = "references"
                                includeDeclaration = false
                            }
                        )
                    }
                } else null
                // For example, if generation 7 was captured and the cache moves to 8 during the
                // call, current is false and the reply is an empty list even when the server found
                // targets.
                val current = !project.isDisposed &&
                    cache.generation == generation &&
                    (snapshot == null || snapshot.document.modificationStamp == snapshot.stamp)
                val resolved = NoolNativeReferenceProjection.resolvedTargets(targets)
                val locations = if (!current || resolved.isEmpty()) emptyList() else ReadAction.compute<List<NoolNativeReferenceLocation>, RuntimeException> {
                    // One source hash is computed per file, even when several targets share a
                    // file; the linked map keeps insertion order.
                    val hashes = linkedMapOf<VirtualFile, String>()
                    resolved.mapNotNull { target ->
                        if (target.uri.endsWith(".cs", ignoreCase = true)) return@mapNotNull null
                        // A target whose file, document or strict range cannot be found is dropped
                        // silently instead of failing the whole request.
                        VirtualFileManager.getInstance().findFileByUrl(target.uri)?.let { file ->
                            FileDocumentManager.getInstance().getDocument(file)?.let { document ->
                                NoolFrameworkAnnotator.strictRange(
                                    document,
                                    target.selectionRange.start,
                                    target.selectionRange.end
                                )?.let { range ->
                                    val hash = hashes.getOrPut(file) { NoolNativeReferenceProjection.sourceHash(document) }
                                    NoolNativeReferenceProjection.location(file, document, range, hash)
                                }
                            }
                        }
                    }.distinct()
                }
                task.set(Gson().toJson(locations))
            }
            catch (exception: CancellationException)
            {
                // The task is completed with the cancellation, and the exception is rethrown so
                // the coroutine still ends as cancelled.
                task.result.set(RdTaskResult.Cancelled())
                throw exception
            }
            catch (_: Exception)
            {
                // Any other failure, such as malformed JSON or a server error, is reported to the
                // caller as an empty array.
                task.set("[]")
            }
        }
        // Ending one request's lifetime cancels only that request's job, leaving the shared scope
        // running.
        requestLifetime.onTermination {
            job.cancel()
        }
        return task
    }

    /**
     * Pairs a document with the stamp read at snapshot time; the live stamp is compared against it
     * later.
     */
    private data class DocumentSnapshot(val stamp: Long, val document: Document)
}
