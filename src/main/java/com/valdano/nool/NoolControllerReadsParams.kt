/*
 * Request parameters for a controller-reads query: the target document, its current text, and
 * hashed workspace documents.
 */
package com.valdano.nool

import org.eclipse.lsp4j.TextDocumentIdentifier

data class NoolControllerReadsParams(
    val textDocument: TextDocumentIdentifier,
    val documentText: String,
    val workspaceDocuments: List<NoolControllerReadsInput>,
)
