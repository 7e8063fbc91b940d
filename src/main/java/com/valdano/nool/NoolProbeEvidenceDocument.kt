/*
 * Records a probe run's result, per-route evidence, optional performance and responsiveness
 * evidence, and its completion time.
 */
package com.valdano.nool

internal data class NoolProbeEvidenceDocument(
    val schemaVersion: Int,
    val result: String,
    val routes: List<NoolProbeRouteEvidence>,
    val semanticPerformance: NoolProbeSemanticPerformanceEvidence?,
    val responsiveness: NoolProbeResponsivenessEvidence?,
    val completedAtUtc: String,
)
