/*
 * Answers find-usages questions from the route eligibility cache instead of asking the language
 * server directly. A caret offset or an LSP position is looked up in the cache under the
 * references operation, and the cached route's targets become LSP locations.
 */
package com.valdano.nool

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.Position

/** Find-usages results taken from the cached semantic route eligibility. */
internal object NoolSemanticReferences {
  /**
   * Reports true only when the cached eligibility is YES; any other eligibility counts as no
   * references.
   */
  fun hasSemanticReferences(project: Project, file: VirtualFile, document: Document, offset: Int): Boolean {
    val position = lspPositionAt(document, offset)
    return NoolSemanticRouteEligibilityCache.getInstance(project)
      .cachedRouteEligibility(
        file,
        document,
        position,
        NoolSemanticOperations.REFERENCES,
        includeDeclaration = true,
      ).eligibility == NoolRouteEligibility.YES
  }

  fun resolveCached(project: Project, file: VirtualFile, position: Position, includeDeclaration: Boolean): List<Location> {
    // A file with no loaded document yields an empty list rather than a cache lookup.
    val document = FileDocumentManager.getInstance().getDocument(file) ?: return emptyList()
    val route =
      NoolSemanticRouteEligibilityCache.getInstance(project)
        .cachedRouteEligibility(file, document, position, NoolSemanticOperations.REFERENCES, includeDeclaration)
    return locations(route)
  }

  fun locations(route: NoolCachedSemanticRoute): List<Location> =
    route.targets.map { Location(it.uri, it.selectionRange) }
}
