/*
 * Mutable holder for one server status snapshot. It groups connection state, version and contract
 * details, workspace root, attached languages, process and timing figures, client identity, and
 * nested compatibility, downstream diagnostic and workspace semantic status objects. Every field
 * starts empty, zero or null, and each nested status starts as a fresh default instance.
 */
package com.valdano.nool

class NoolServerStatus {
    var connectionState: String = ""
    var serverVersion: String = ""
    var protocolVersion: String = ""
    var contractVersion: String = ""
    var contractSha256: String = ""
    var workspaceRoot: String? = null
    var attachedLanguages: List<String> = emptyList()
    var serverExecutablePath: String = ""
    var startupTimeUtc: String = ""
    var currentTimeUtc: String = ""
    var uptimeMilliseconds: Long = 0
    var processId: Int = 0
    var openDocumentCount: Int = 0
    var client: NoolServerClientIdentity? = null
    var compatibility: NoolServerCompatibility = NoolServerCompatibility()
    var downstreamDiagnostics: NoolDownstreamDiagnosticStatus = NoolDownstreamDiagnosticStatus()
    var workspaceSemantic: NoolWorkspaceSemanticStatus = NoolWorkspaceSemanticStatus()
}
