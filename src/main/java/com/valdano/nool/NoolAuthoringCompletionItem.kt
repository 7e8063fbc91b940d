/*
 * Holds one completion entry as the server sends it. Every field has a default.
 */
package com.valdano.nool

import com.google.gson.JsonElement
import org.eclipse.lsp4j.TextEdit

class NoolAuthoringCompletionItem {
    var label: String = ""
    var kind: Int? = null
    var detail: String? = null
    /**
     * Documentation stays a raw JsonElement because its shape is not fixed here.
     */
    var documentation: JsonElement? = null
    var insertText: String? = null
    var insertTextFormat: Int? = null
    var filterText: String? = null
    /**
     * When set, textEdit carries its own replacement range.
     */
    var textEdit: TextEdit? = null
}
