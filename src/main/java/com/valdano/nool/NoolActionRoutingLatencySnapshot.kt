/*
 * Immutable snapshot of a sample count with median, 95th percentile and maximum durations in
 * milliseconds.
 */
package com.valdano.nool

data class NoolActionRoutingLatencySnapshot(
    val sampleCount: Int,
    val medianMilliseconds: Double,
    val p95Milliseconds: Double,
    val maximumMilliseconds: Double
)
