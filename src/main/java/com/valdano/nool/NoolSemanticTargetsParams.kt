/*
 * Holds the parameters of a semantic targets query. It defaults to a definition lookup without
 * declarations, and the document text is optional.
 */
package com.valdano.nool

import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.TextDocumentIdentifier

class NoolSemanticTargetsParams {
    var textDocument: TextDocumentIdentifier = TextDocumentIdentifier()
    var position: Position = Position()
    var operation: String = "definition"
    var includeDeclaration: Boolean = false
    var documentText: String? = null
}
