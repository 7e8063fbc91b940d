/*
 * Holds a usage count, the matching locations and a host surface string.
 */
package com.valdano.nool

data class NoolProbeUsageResult(
    val count: Int,
    val locations: List<NoolProbeLocation>,
    val hostSurface: String
)
