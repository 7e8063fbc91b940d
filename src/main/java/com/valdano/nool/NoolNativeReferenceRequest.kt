/*
 * Gson-decoded references query: file URI, cursor position, optional expected document text.
 */
package com.valdano.nool

class NoolNativeReferenceRequest
{
    var uri: String = ""
    var line: Int = 0
    var character: Int = 0
    var sourceText: String? = null
}
