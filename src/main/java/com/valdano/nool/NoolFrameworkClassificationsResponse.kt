/*
 * Mutable holder for a classification result: source length, graph revision details and
 * classification entries.
 */
package com.valdano.nool

class NoolFrameworkClassificationsResponse {
    var uri: String = ""
    var version: Int? = null
    var sourceLength: Int = 0
    var graphRevision: String = ""
    var graphBuildId: String = ""
    var classifications: List<NoolFrameworkClassification> = emptyList()
}
