/*
 * Asks the server for semantic targets at a snapshot's position, sending the whole document text (of an unsaved document)
 * so the server can detect a stale snapshot.
 */
package com.valdano.nool

import com.intellij.platform.lsp.api.LspServer
import kotlinx.coroutines.delay
import org.eclipse.lsp4j.Position
import java.util.concurrent.TimeUnit

internal suspend fun NoolSemanticRouteEligibilityCache.requestSemanticTargets(
  server: LspServer,
  source: NoolSemanticRouteEligibilityCache.SourceSnapshot,
  operation: String,
  includeDeclaration: Boolean,
  sourceText: String?,
): NoolSemanticTargetsResponse? {
  val params =
    NoolSemanticTargetsParams().apply {
      textDocument = server.getDocumentIdentifier(source.file)
      // A fresh Position is built from the snapshot's line and character.
      position = Position(source.position.line, source.position.character)
      this.operation = operation
      this.includeDeclaration = includeDeclaration
      documentText = sourceText
    }
  // Retry while the server reports a snapshot mismatch, for up to three seconds.
  val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(3)
  while (true) {
    val response =
      server.sendRequest { (it as NoolLsp4jServer).semanticTargets(params) } ?: return null
    // Once the editor snapshot is outdated, any reply is discarded.
    if (!isCurrent(source)) return null
    if (response.state != "SnapshotMismatch") return response
    // After three seconds of mismatches, null is returned instead of retrying.
    if (System.nanoTime() >= deadline) return null
    delay(25)
  }
}
