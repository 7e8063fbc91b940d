/*
 * Mutable response holding status, source hash and declaration ranges; all fields start empty.
 */
package com.valdano.nool

import org.eclipse.lsp4j.Range

class NoolControllerReadsResponse {
    var status: String = ""
    var sourceSha256: String = ""
    var declarations: List<Range> = emptyList()
}
