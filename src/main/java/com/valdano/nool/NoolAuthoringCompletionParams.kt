/*
 * Request body for a completion call: document identity, caret position, the full document text
 * and an optional version.
 */
package com.valdano.nool

import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.TextDocumentIdentifier

class NoolAuthoringCompletionParams {
    var textDocument: TextDocumentIdentifier = TextDocumentIdentifier()
    var position: Position = Position()
    var documentText: String = ""
    var version: Int? = null
}
