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
    val operation: String,
    val hostAction: String,
    val source: NoolProbeLocation,
    val expectedTargets: List<NoolProbeLocation>,
    val actualTargets: List<NoolProbeLocation>,
    val resultCount: Int,
    val resultComposition: String,
    val observation: String
)
