/*
 * Counts checks per state and renders a plain-text report: a summary line, a blank line, then one
 * line per check in list order.
 */
package com.valdano.nool

data class NoolDoctorReport(val checks: List<NoolDoctorCheck>) {
    val passed = checks.count { it.state == NoolDoctorState.PASS }
    val warnings = checks.count { it.state == NoolDoctorState.WARNING }
    val failed = checks.count { it.state == NoolDoctorState.FAIL }

    /**
     * trimEnd strips trailing newlines, so an empty check list renders as only the summary line.
     */
    fun render(): String =
        buildString {
            appendLine("Nool Doctor: $passed passed, $warnings warnings, $failed failed.")
            appendLine()
            checks.forEach { appendLine("[${it.state}] ${it.id}: ${it.detail}") }
        }.trimEnd()
}
