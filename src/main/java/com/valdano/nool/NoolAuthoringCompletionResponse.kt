/*
 * Server reply to a completion request. A default instance has status "unsupported-context" and no
 * items.
 */
package com.valdano.nool

class NoolAuthoringCompletionResponse {
    var status: String = "unsupported-context"
    var documentVersion: Int? = null
    var context: NoolAuthoringCompletionContext? = null
    var items: List<NoolAuthoringCompletionItem> = emptyList()
}
