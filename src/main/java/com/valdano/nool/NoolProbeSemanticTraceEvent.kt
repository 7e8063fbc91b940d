/*
 * One trace event, with its name, its request id and a UTC timestamp, all as strings.
 */
package com.valdano.nool

data class NoolProbeSemanticTraceEvent(
    val event: String,
    val requestId: String,
    val timestampUtc: String
)
