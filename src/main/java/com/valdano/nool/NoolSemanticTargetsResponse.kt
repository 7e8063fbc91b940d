/*
 * Reply to a semantic targets query; every field holds an empty, false or null default until a
 * producer such as resourceResponse sets it.
 */
package com.valdano.nool

class NoolSemanticTargetsResponse {
    var operation: String = ""
    var state: String = ""
    var authoritative: Boolean = false
    var relationKind: String = ""
    var relationRoutes: List<String> = emptyList()
    var graphRevision: String = ""
    var graphBuildId: String = ""
    var workspaceGeneration: Long? = null
    var targets: List<NoolSemanticNavigationTarget> = emptyList()
}
