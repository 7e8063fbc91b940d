/*
 * Carries one probe route's outcome, pairing expected against actual target locations.
 */
package com.valdano.nool

/**
 * Data-class equality compares all ten fields, with both target lists compared in order.
 */
data class NoolProbeRouteEvidence(
    val routeId: String,
    val status: String,
    val method: String,
    val provider: String,
    val source: NoolProbeLocation,
    val expectedTargets: List<NoolProbeLocation>,
    val actualTargets: List<NoolProbeLocation>,
    val actualCount: Int,
    val ownership: String,
    val details: String
)
