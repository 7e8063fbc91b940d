/*
 * Groups one route's semantic-navigation measurements: workspace status snapshots at successive
 * stages, navigation timings before and after a single edit, and named boolean assertions.
 */
package com.valdano.nool

/**
 * Only afterAllRoutes and activeLanguageServerCount may be null; every other field must be
 * supplied at construction.
 */
data class NoolProbeSemanticPerformanceEvidence(
    val routeId: String,
    val workspaceDirty: Boolean,
    val beforeWarmNavigation: NoolProbeWorkspaceSemanticStatus,
    val warmNavigation: NoolProbeNavigationPerformance,
    val repeatedWarmNavigation: NoolProbeNavigationPerformance,
    val secondSourceNavigation: NoolProbeNavigationPerformance,
    val afterSingleEditInvalidation: NoolProbeWorkspaceSemanticStatus,
    val afterSingleEditNavigation: NoolProbeNavigationPerformance,
    val editedTraceEvents: List<String>,
    val afterRestore: NoolProbeWorkspaceSemanticStatus,
    val afterAllRoutes: NoolProbeWorkspaceSemanticStatus?,
    val activeLanguageServerCount: Int?,
    val assertions: Map<String, Boolean>
)
