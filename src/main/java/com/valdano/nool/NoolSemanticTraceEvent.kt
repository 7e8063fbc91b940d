/*
 * Mutable trace record: event name, request id and UTC timestamp, empty by default.
 */
package com.valdano.nool

class NoolSemanticTraceEvent {
    var event: String = ""
    var requestId: String = ""
    var timestampUtc: String = ""
}
