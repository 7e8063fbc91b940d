/*
 * Plain mutable holder pairing a path with a text string.
 */
package com.valdano.nool

class NoolAuthoredFormattingParams {
    var path: String = ""
    var text: String = ""
}
