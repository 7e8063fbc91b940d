/*
 * Reports the semantic workspace state: requested and published revisions, build counters and
 * timings, the last definition query and recent trace events.
 */
package com.valdano.nool

/**
 * Only the last definition request id and URI are nullable, and every field must be given at
 * construction.
 */
data class NoolProbeWorkspaceSemanticStatus(
    val requestedRevision: Long,
    val publishedRevision: Long,
    val buildCount: Int,
    val retainedSnapshotCount: Int,
    val buildInFlight: Boolean,
    val lastBuildMilliseconds: Long,
    val lastBuildAllocatedBytes: Long,
    val lastDefinitionRequestId: String?,
    val lastDefinitionUri: String?,
    val lastDefinitionRequestMilliseconds: Long,
    val lastDefinitionQueryMilliseconds: Long,
    val recentTraceEvents: List<NoolProbeSemanticTraceEvent>,
    val loadedTypeCount: Int,
    val activeModuleCount: Int
)
