/*
 * Holds a kind, an LSP range that bounds completions, an optional receiver type and string facts.
 */
package com.valdano.nool

import org.eclipse.lsp4j.Range

class NoolAuthoringCompletionContext {
    var kind: String = ""
    var range: Range = Range()
    var receiverType: String? = null
    var facts: List<String> = emptyList()
}
