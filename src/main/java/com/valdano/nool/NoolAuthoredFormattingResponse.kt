/*
 * Mutable holder for returned text, an ownership flag and diagnostics kept as raw Gson objects.
 */
package com.valdano.nool

import com.google.gson.JsonObject

class NoolAuthoredFormattingResponse {
    var text: String = ""
    var owned: Boolean = false
    var diagnostics: List<JsonObject> = emptyList()
}
