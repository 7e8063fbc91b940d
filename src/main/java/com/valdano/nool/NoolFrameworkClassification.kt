/*
 * Holds one classified LSP range and its classification name from a server response.
 */
package com.valdano.nool

import org.eclipse.lsp4j.Range

class NoolFrameworkClassification {
    var range: Range = Range()
    var classification: String = ""
}
