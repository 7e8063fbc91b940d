/*
 * Sends a standard LSP references request for the snapshot's file and position.
 */
package com.valdano.nool

import com.intellij.platform.lsp.api.LspServer
import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.ReferenceContext
import org.eclipse.lsp4j.ReferenceParams

internal suspend fun requestReferenceLocations(
  server: LspServer,
  source: NoolSemanticRouteEligibilityCache.SourceSnapshot,
  includeDeclaration: Boolean,
): List<Location>? =
  server.sendRequest {
    // Whether the declaration is included is passed through in the reference context.
    it.textDocumentService.references(
      ReferenceParams(server.getDocumentIdentifier(source.file), source.position, ReferenceContext(includeDeclaration)),
    )
  }
