/*
 * Mutable holder for workspace semantic build and definition-request status, with no logic of its
 * own. Callers read and write its fields directly; revisions start at -1 and the other values at
 * zero or empty.
 */
package com.valdano.nool

class NoolWorkspaceSemanticStatus {
    var requestedRevision: Long = -1L
    var publishedRevision: Long = -1L
    var buildCount: Int = 0
    var retainedSnapshotCount: Int = 0
    var buildInFlight: Boolean = false
    var lastBuildMilliseconds: Long = 0L
    var lastBuildAllocatedBytes: Long = 0L
    var lastDefinitionRequestId: String? = null
    var lastDefinitionUri: String? = null
    var lastDefinitionRequestMilliseconds: Long = 0L
    var lastDefinitionQueryMilliseconds: Long = 0L
    var recentTraceEvents: List<NoolSemanticTraceEvent> = emptyList()
    var loadedTypeCount: Int = 0
    var activeModuleCount: Int = 0
}
