/*
 * The Nool server's text document service as the editor probe sees it: the standard service plus
 * the nool/status request that reports the workspace semantic status.
 */
package com.valdano.nool

import java.util.concurrent.CompletableFuture
import org.eclipse.lsp4j.jsonrpc.services.JsonRequest
import org.eclipse.lsp4j.jsonrpc.services.JsonSegment
import org.eclipse.lsp4j.services.TextDocumentService

@JsonSegment("textDocument")
interface NoolTextDocumentService : TextDocumentService {
    @JsonRequest("nool/status", useSegment = false)
    fun semanticStatus(): CompletableFuture<NoolServerStatus>
}
