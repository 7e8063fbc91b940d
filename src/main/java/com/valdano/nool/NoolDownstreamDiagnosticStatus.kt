/*
 * Mutable holder for a downstream diagnostic status whose defaults describe an unavailable status
 * with zero counts and no snapshot or compilation details.
 */
package com.valdano.nool

class NoolDownstreamDiagnosticStatus {
    var state: String = "unavailable"
    var reason: String = "status-unavailable"
    var detail: String = "Downstream diagnostic status is unavailable."
    var snapshotPath: String? = null
    var compilationId: String? = null
    var compilationStartedAtUtc: String? = null
    var publishedAtUtc: String? = null
    var diagnosticCount: Int = 0
    var acceptedForDocument: Int = 0
    var checkedAtUtc: String = ""
}
