/*
 * Pairs a path with a probe range and its text.
 */
package com.valdano.nool

internal data class NoolProbeLocation(
    val path: String,
    val range: NoolProbeRange,
    val text: String,
)
