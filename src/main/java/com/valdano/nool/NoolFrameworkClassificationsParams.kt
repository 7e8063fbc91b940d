/*
 * Request parameters naming the document whose framework classifications are requested.
 */
package com.valdano.nool

import org.eclipse.lsp4j.TextDocumentIdentifier

class NoolFrameworkClassificationsParams {
    var textDocument: TextDocumentIdentifier = TextDocumentIdentifier()
}
