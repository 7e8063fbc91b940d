/*
 * Mutable holder for adapter id, adapter version and protocol version strings.
 */
package com.valdano.nool

class NoolServerClientIdentity {
    var adapterId: String = ""
    var adapterVersion: String = ""
    var protocolVersion: String = ""
}
