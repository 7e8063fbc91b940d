/*
 * Adds color highlights to .cs and .nool files from the framework classifications a running
 * language server returns. collectInformation records the document's modification stamp, its
 * length and a cache generation. doAnnotate then sends one blocking request, limited to five
 * seconds, and polls the IDE progress indicator so that cancellation reaches the coroutine. apply
 * drops the result unless the document, generation, length, URI and version still match what was
 * recorded, and colors each classification that has a known key and a valid range.
 */
package com.valdano.nool

import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.ExternalAnnotator
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.util.TextRange
import com.intellij.platform.lsp.api.LspServerManager
import com.intellij.platform.lsp.api.LspServerState
import com.intellij.psi.PsiFile
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.eclipse.lsp4j.Position
import java.util.concurrent.CancellationException

class NoolFrameworkAnnotator : ExternalAnnotator<NoolFrameworkSourceSnapshot, NoolFrameworkAnnotations>() {
    override fun collectInformation(file: PsiFile): NoolFrameworkSourceSnapshot? {
        val virtualFile = file.virtualFile ?: return null
        // The extension is lowercased first, so "Foo.CS" qualifies; a file with no extension is
        // skipped.
        if (virtualFile.extension?.lowercase() !in setOf("cs", "nool")) return null

        val document = FileDocumentManager.getInstance().getDocument(virtualFile) ?: return null

        return NoolFrameworkSourceSnapshot(
            project = file.project,
            file = virtualFile,
            document = document,
            stamp = document.modificationStamp,
            generation = NoolSemanticRouteEligibilityCache.getInstance(file.project).generation,
            length = document.textLength,
        )
    }

    override fun doAnnotate(source: NoolFrameworkSourceSnapshot): NoolFrameworkAnnotations? {
        if (source.project.isDisposed) return null

        // Only the first server from this provider that is running and supports the file is used;
        // with none, no annotations are produced.
        val server = LspServerManager.getInstance(source.project)
            .getServersForProvider(NoolLspServerSupportProvider::class.java)
            .firstOrNull { it.state == LspServerState.Running && it.descriptor.isSupportedFile(source.file) }
            ?: return null

        val identifier = server.getDocumentIdentifier(source.file)
        // If the user edited the document after the snapshot, the request would describe text that
        // has already changed.
        if (source.document.modificationStamp != source.stamp) return null

        // apply compares this version with the one the response echoes, so a reply built from
        // another revision is discarded.
        val requestVersion = server.getDocumentVersion(source.document)
        val indicator = ProgressManager.getInstance().progressIndicator
        val response = try {
            runBlocking {
                val requestScope = this
                // Cancels the whole request once the IDE cancels highlighting.
                val cancellationWatcher = launch {
                    while (isActive) {
                        delay(25)
                        if (indicator?.isCanceled == true) requestScope.cancel("IDE highlighting cancelled")
                    }
                }
                try {
                    // A timeout yields null, which ends annotation with no result.
                    withTimeoutOrNull(5_000) {
                        server.sendRequest {
                            (it as NoolLsp4jServer).frameworkClassifications(
                                NoolFrameworkClassificationsParams().apply {
                                    textDocument = identifier
                                },
                            )
                        }
                    }
                } finally {
                    // The watcher loops until cancelled, so runBlocking would never return without
                    // this.
                    cancellationWatcher.cancel()
                }
            }
        } catch (exception: CancellationException) {
            // Cancellation raised by the watcher is turned into ProcessCanceledException so the
            // platform treats it as highlighting cancelled; other cancellations propagate
            // unchanged.
            if (indicator?.isCanceled == true) throw ProcessCanceledException()
            throw exception
        } catch (exception: ProcessCanceledException) {
            throw exception
        } catch (exception: Exception) {
            // Any other failure, such as a request error, just leaves the file without these
            // highlights.
            return null
        }
        if (response == null) return null

        ProgressManager.checkCanceled()

        return NoolFrameworkAnnotations(source, response, identifier.uri, requestVersion)
    }

    override fun apply(file: PsiFile, result: NoolFrameworkAnnotations, holder: AnnotationHolder) {
        val source = result.source
        val response = result.response
        // Each check below discards the whole response when the snapshot no longer matches: an
        // edited document, a changed generation, a different length or URI, a version mismatch, or
        // blank graph identifiers.
        if (source.document.modificationStamp != source.stamp) return
        if (source.generation != NoolSemanticRouteEligibilityCache.getInstance(file.project).generation) return
        if (response.sourceLength != source.length || response.uri != result.requestUri) return
        if (response.version == null || response.version != result.requestVersion) return
        if (response.graphRevision.isBlank() || response.graphBuildId.isBlank()) return

        for (classification in response.classifications) {
            // Classification names with no color key are skipped one by one.
            val key = NoolFrameworkColors.key(classification.classification) ?: continue
            val range = strictRange(source.document, classification.range.start, classification.range.end) ?: continue
            holder.newSilentAnnotation(HighlightSeverity.INFORMATION)
                .range(range)
                .textAttributes(key)
                .create()
        }
    }

    companion object {
        internal fun strictRange(document: Document, start: Position, end: Position): TextRange? {
            fun offset(position: Position): Int? {
                // Example: on a 10-character line, character 10 maps to the line end, while
                // character 11 or a negative value is rejected.
                if (position.line !in 0 until document.lineCount || position.character < 0) return null
                val lineStart = document.getLineStartOffset(position.line)
                val lineEnd = document.getLineEndOffset(position.line)
                return if (position.character <= lineEnd - lineStart) lineStart + position.character else null
            }

            val startOffset = offset(start) ?: return null
            val endOffset = offset(end) ?: return null
            // Empty or reversed ranges return null and produce no annotation.
            return if (endOffset > startOffset) TextRange(startOffset, endOffset) else null
        }
    }
}
