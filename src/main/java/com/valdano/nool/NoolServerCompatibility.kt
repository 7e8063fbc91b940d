/*
 * Compatibility result: state starts as "unknown", and both lists start empty.
 */
package com.valdano.nool

class NoolServerCompatibility {
    var state: String = "unknown"
    var issues: List<String> = emptyList()
    var uncheckedFields: List<String> = emptyList()
}
