/*
 * Collects Rider editor probe evidence in memory and writes it once as pretty-printed JSON.
 * Instances come only from fromEnvironment, which resolves the repository root and output path
 * from two required environment variables. Callers turn editor ranges into locations with
 * location, add each route once with record, and record semantic performance and responsiveness at
 * most once each. finalizeSemanticPerformance works only after semantic performance is recorded,
 * and write comes last. All recording methods, finalize and write are synchronized on the
 * instance, so the route list and the two nullable slots are guarded across threads.
 */
package com.valdano.nool

import com.google.gson.GsonBuilder
import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant

/** Recorder for Rider editor probe evidence. */
@Suppress("UnstableApiUsage")
class NoolRiderProbeEvidence private constructor(
    private val repositoryRoot: Path,
    private val resultPath: Path,
) {
    /**
     * Route ids stay unique within this list because record enforces it.
     */
    private val routes: MutableList<NoolProbeRouteEvidence> = mutableListOf()
    /**
     * Both slots stay null until recorded; Gson omits null fields by default, so unrecorded
     * evidence is simply absent from the JSON.
     */
    private var semanticPerformance: NoolProbeSemanticPerformanceEvidence? = null
    private var responsiveness: NoolProbeResponsivenessEvidence? = null

    companion object {
        /** Reads the probe's repository root and evidence path from the environment. */
        fun fromEnvironment(): NoolRiderProbeEvidence = NoolRiderProbeEvidence(
            repositoryRoot = requiredPath("NOOL_RIDER_EDITOR_PROBE_REPOSITORY_ROOT"),
            resultPath = requiredPath("NOOL_RIDER_EDITOR_PROBE_EVIDENCE"),
        )

        private fun requiredPath(name: String): Path {
            // A variable that is set but blank counts as missing and throws the same
            // IllegalStateException.
            val value = System.getenv(name)?.takeIf(String::isNotBlank)
                ?: throw IllegalStateException("$name is missing.")
            // Normalizing the path here gives stablePath a canonical root for its startsWith test.
            return Path.of(value).toAbsolutePath().normalize()
        }
    }

    fun location(path: Path, document: Document, startOffset: Int, endOffset: Int): NoolProbeLocation {
        // Both offsets are clamped into the document and end is kept at or after start; for
        // example, start 5 and end 3 in a 10-character document give the empty range 5..5.
        val start = startOffset.coerceIn(0, document.textLength)
        val end = endOffset.coerceIn(start, document.textLength)
        return NoolProbeLocation(
            stablePath(path),
            NoolProbeRange(position(document, start), position(document, end)),
            document.getText(TextRange(start, end)),
        )
    }

    @Synchronized
    fun record(route: NoolProbeRouteEvidence) {
        // A duplicate route id throws IllegalStateException and leaves the list unchanged.
        check(routes.none { it.routeId == route.routeId }) { "Rider probe route '${route.routeId}' was recorded more than once." }
        routes += route
    }

    @Synchronized
    fun recordSemanticPerformance(performance: NoolProbeSemanticPerformanceEvidence) {
        check(semanticPerformance == null) { "Rider semantic performance evidence was recorded more than once." }
        semanticPerformance = performance
    }

    @Synchronized
    fun recordResponsiveness(value: NoolProbeResponsivenessEvidence) {
        check(responsiveness == null) { "Rider responsiveness evidence was recorded more than once." }
        responsiveness = value
    }

    @Synchronized
    fun finalizeSemanticPerformance(finalStatus: NoolProbeWorkspaceSemanticStatus, activeLanguageServerCount: Int) {
        // Throws IllegalStateException unless recordSemanticPerformance ran first.
        val current = checkNotNull(semanticPerformance) { "Rider semantic performance evidence was not recorded." }
        // The final status must match the post-restore revision with a single settled snapshot.
        val allRoutesSharedRevision = finalStatus.requestedRevision == current.afterRestore.requestedRevision &&
            finalStatus.publishedRevision == current.afterRestore.publishedRevision &&
            finalStatus.buildCount == current.afterRestore.buildCount &&
            finalStatus.retainedSnapshotCount == 1 &&
            !finalStatus.buildInFlight
        // Replaces the stored record with a copy that adds the final status, the server count and
        // two extra assertion entries.
        semanticPerformance = current.copy(
            afterAllRoutes = finalStatus,
            activeLanguageServerCount = activeLanguageServerCount,
            assertions = current.assertions + mapOf(
                "oneLanguageServerOwnedTheWorkspace" to (activeLanguageServerCount == 1),
                "allGraphRoutesSharedPublishedRevision" to allRoutesSharedRevision,
            ),
        )
    }

    @Synchronized
    fun write() {
        // The result is always the literal passed, and the timestamp is taken when write runs.
        val document = NoolProbeEvidenceDocument(
            schemaVersion = 2,
            result = "passed",
            routes = routes.toList(),
            semanticPerformance = semanticPerformance,
            responsiveness = responsiveness,
            completedAtUtc = Instant.now().toString(),
        )
        // Missing parent directories are created first, and an existing file at the path is
        // overwritten.
        Files.createDirectories(resultPath.parent)
        Files.writeString(
            resultPath,
            GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(document) + "\n",
            StandardCharsets.UTF_8,
        )
    }

    private fun stablePath(path: Path): String {
        val normalized = path.toAbsolutePath().normalize()
        return if (normalized.startsWith(repositoryRoot)) {
            repositoryRoot.relativize(normalized).joinToString("/")
        } else {
            "external://${normalized.fileName}"
        }
    }

    private fun position(document: Document, offset: Int): NoolProbePosition {
        val line = document.getLineNumber(offset)
        // Document line numbers are zero-based and the column is the offset minus the line start;
        // for example, offset 12 on a line starting at 10 gives column 2.
        return NoolProbePosition(offset, line, offset - document.getLineStartOffset(line))
    }
}
