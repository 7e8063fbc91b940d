/*
 * Runs a usage search for a Nool target by combining language-server references with native
 * references derived from the target's resolved definitions. processResults reads the document,
 * records its modification stamp and the route cache generation, and resolves inside runBlocking
 * while a sibling coroutine polls for cancellation. It then rechecks the stamp and generation
 * before passing each deduplicated location to processNoolUsageLocation, and a change to either
 * drops all results.
 */
package com.valdano.nool

import com.intellij.find.usages.api.Usage
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.util.AbstractQuery
import com.intellij.util.Processor
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.Range
import java.util.concurrent.CancellationException

/**
 * Native Nool-document usage query.
 *
 * Resolves references at the target position, and for offset-bearing targets
 * additionally resolves definitions and collects native references for each of
 * them. Results are dropped whenever the document stamp or the cache generation
 * changes during the search; the combined locations are deduplicated before
 * being handed to the consumer.
 */
internal class NoolNativeUsageQuery(
    val target: NoolSearchTarget,
    private val searchScope: com.intellij.psi.search.SearchScope,
) : AbstractQuery<Usage>() {
    /**
     * Returns false only when the consumer asks to stop; every early exit returns true, which ends
     * the search without reporting anything.
     */
    override fun processResults(consumer: Processor<in Usage>): Boolean {
        val project = target.project
        if (project.isDisposed || !target.file.isValid) return true
        val document = ReadAction.compute<Document?, RuntimeException> {
            FileDocumentManager.getInstance().getDocument(target.file)
        } ?: return true
        // A source stamp that differs from the document's current stamp means the target offset
        // may now point at different text, so nothing is reported.
        target.sourceStamp?.takeIf { it != document.modificationStamp }?.let { return true }
        val resolutionStamp = document.modificationStamp
        // Without an offset the position falls back to the document end, so a 120-character
        // document resolves at offset 120.
        val position = target.offset?.let { offset ->
            lspPositionAt(document, offset)
        } ?: lspPositionAt(document, document.textLength)
        val cache = NoolSemanticRouteEligibilityCache.getInstance(project)
        val indicator = com.intellij.openapi.progress.ProgressManager.getInstance().progressIndicator
        // Stays null when the server cannot be ensured, and the later null check then exits
        // without reporting.
        var generationAtStart: Long? = null
        val locations = try {
            runBlocking {
                val cancellationScope = this
                // Polls every 25 ms and cancels the whole runBlocking scope, so in-flight
                // resolution that cooperates with cancellation ends with a CancellationException.
                val cancellationJob = launch {
                    while (isActive) {
                        // Poll the indicator and the project so cancellation reaches the request scope.
                        delay(25L)
                        if (indicator?.isCanceled == true || project.isDisposed) {
                            cancellationScope.cancel("Native usage search cancelled")
                        }
                    }
                }
                try {
                    // Returning emptyList from runBlocking skips resolution but still runs the
                    // finally block that stops the poller.
                    if (!cache.ensureServerForActualInvocation(target.file)) return@runBlocking emptyList()
                    val startGeneration = cache.generation
                    generationAtStart = startGeneration
                    val outcome = cache.resolveForActualInvocation(
                        target.file,
                        document,
                        position,
                        "references",
                        NoolFileKinds.isCSharp(target.file),
                    )
                    // The cache's live generation and the generation stamped on the outcome must
                    // both equal the start value, so a workspace reload during the request
                    // discards it.
                    if (cache.generation != startGeneration) return@runBlocking emptyList()
                    // Reject outcomes whose cache generation does not match the generation captured at start.
                    if (outcome.cacheGeneration != startGeneration) return@runBlocking emptyList()
                    val graphLocations = outcome.targets.map { reference ->
                        Location(reference.uri, reference.selectionRange)
                    }
                    // With an offset, resolve definitions and collect native references for each of them.
                    val derivedReferences = target.offset?.let { offset ->
                        val definition = cache.resolveForActualInvocation(
                            target.file,
                            document,
                            position,
                            "definition",
                        )
                        // A definition can map to several native references, so the results are
                        // flattened into one list.
                        definition.targets.flatMap { location ->
                            NoolNativeReferencesService.getInstance(project).referencesForDefinition(location)
                        }
                    } ?: emptyList()
                    // A read action is needed for the file-system lookup and document access;
                    // backslashes are turned into forward slashes before the path lookup.
                    val nativeOccurrences = ReadAction.compute<List<Location>, RuntimeException> {
                        derivedReferences.mapNotNull { occurrence ->
                            val localDocumentFile = com.intellij.openapi.vfs.LocalFileSystem.getInstance()
                                .findFileByPath(occurrence.path.replace('\\', '/')) ?: return@mapNotNull null
                            val localDocument = FileDocumentManager.getInstance().getDocument(localDocumentFile)
                                ?: return@mapNotNull null
                            // An occurrence must be a non-empty range inside the document: start
                            // 10 with end 10 is dropped, and so is an end of 500 in a
                            // 400-character document.
                            if (occurrence.startOffset < 0 || occurrence.endOffset <= occurrence.startOffset || occurrence.endOffset > localDocument.textLength) return@mapNotNull null
                            Location(
                                java.nio.file.Path.of(localDocumentFile.path).toUri().toString(),
                                Range(
                                    lspPositionAt(localDocument, occurrence.startOffset),
                                    lspPositionAt(localDocument, occurrence.endOffset),
                                ),
                            )
                        }
                    }
                    // Rechecked because the definition and native-reference lookups take time
                    // during which the cache can be rebuilt.
                    if (cache.generation != startGeneration) return@runBlocking emptyList()
                    // Deduplicate by normalized path (or the raw URI when it is not a path) and range.
                    (graphLocations + nativeOccurrences).distinctBy { location ->
                        val normalized = runCatching {
                            java.nio.file.Path.of(java.net.URI(location.uri)).toAbsolutePath().normalize()
                        }.getOrNull()
                        (normalized ?: location.uri) to location.range
                    }
                } finally {
                    // runBlocking waits for its child jobs, so without this cancel the polling
                    // loop would keep the call from returning.
                    cancellationJob.cancel()
                }
            }
        } catch (e: CancellationException) {
            // Converts coroutine cancellation into the platform's cancellation signal for the
            // calling search.
            throw ProcessCanceledException()
        }
        com.intellij.openapi.progress.ProgressManager.checkCanceled()
        // The blocking phase may have outlasted a document edit or project disposal, so the
        // snapshot is validated again here.
        if (document.modificationStamp != resolutionStamp || project.isDisposed) return true
        val snapshotGeneration = generationAtStart ?: return true
        if (snapshotGeneration != cache.generation) return true
        Logger.getInstance(NoolUsageSearcher::class.java)
            .info("Native Nool usage query resolved ${locations.size} composed occurrences for ${target.file.path}.")
        // Stamp and generation are checked before each location because the consumer can run for a
        // long time; a false from the consumer is propagated at once.
        for (location in locations) {
            com.intellij.openapi.progress.ProgressManager.checkCanceled()
            if (document.modificationStamp != resolutionStamp) return true
            if (snapshotGeneration != cache.generation) return true
            if (!processNoolUsageLocation(project, searchScope, location, consumer)) return false
        }
        return true
    }

}
