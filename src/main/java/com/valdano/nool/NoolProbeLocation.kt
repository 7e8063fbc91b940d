/*
 * Pairs a path with a probe range and its text.
 */
package com.valdano.nool

data class NoolProbeLocation(
    val path: String,
    val range: NoolProbeRange,
    val text: String,
)
