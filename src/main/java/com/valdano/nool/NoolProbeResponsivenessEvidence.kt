/*
 * Collects one scenario's responsiveness results: delayed semantic work, action update samples and
 * their maximum time, routing latency, strategy names and assertion outcomes by name.
 */
package com.valdano.nool

data class NoolProbeResponsivenessEvidence(
    val scenario: String,
    val delayedSemanticWorkMilliseconds: Long,
    val actionUpdateSamples: Int,
    val maximumActionUpdateMilliseconds: Double,
    val actionRouting: NoolActionRoutingLatencySnapshot,
    val gotoStrategy: String,
    val findUsagesStrategy: String,
    val assertions: Map<String, Boolean>,
)
