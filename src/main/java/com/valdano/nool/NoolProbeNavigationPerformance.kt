/*
 * Records one labelled navigation measurement for a source path: three millisecond timings, trace
 * events and a semantic status.
 */
package com.valdano.nool

data class NoolProbeNavigationPerformance(
    val label: String,
    val sourcePath: String,
    val riderActionMilliseconds: Long,
    val serverRequestMilliseconds: Long,
    val serverQueryMilliseconds: Long,
    val traceEvents: List<String>,
    val status: NoolProbeWorkspaceSemanticStatus,
)
