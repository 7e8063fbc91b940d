/*
 * Extends the standard LSP4J server interface with Nool-specific JSON-RPC requests. Each annotated
 * method is sent under the given "nool/" method name and returns a future that completes with the
 * server's typed response. Status takes no argument, while the others send a params object for
 * formatting, framework classification, semantic targets, controller reads or authoring
 * completion.
 */
package com.valdano.nool

import org.eclipse.lsp4j.jsonrpc.services.JsonRequest
import org.eclipse.lsp4j.services.LanguageServer

import java.util.concurrent.CompletableFuture

interface NoolLsp4jServer : LanguageServer {
    @JsonRequest("nool/formatAuthoredSource")
    fun formatAuthoredSource(params: NoolAuthoredFormattingParams): CompletableFuture<NoolAuthoredFormattingResponse>

    @JsonRequest("nool/frameworkClassifications")
    fun frameworkClassifications(params: NoolFrameworkClassificationsParams): CompletableFuture<NoolFrameworkClassificationsResponse>

    @JsonRequest("nool/status")
    fun status(): CompletableFuture<NoolServerStatus>

    @JsonRequest("nool/semanticTargets")
    fun semanticTargets(params: NoolSemanticTargetsParams): CompletableFuture<NoolSemanticTargetsResponse>

    @JsonRequest("nool/controllerReads")
    fun controllerReads(params: NoolControllerReadsParams): CompletableFuture<NoolControllerReadsResponse>

    @JsonRequest("nool/authoringCompletion")
    fun authoringCompletion(params: NoolAuthoringCompletionParams): CompletableFuture<NoolAuthoringCompletionResponse>
}
