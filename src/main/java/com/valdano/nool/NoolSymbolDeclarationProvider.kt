/*
 * Reports Nool declarations to the platform's symbol-declaration machinery. getDeclarations
 * resolves the navigation source at the caret, keeps only declaration occurrences that
 * isUsageDeclaration accepts, and wraps each one as a NoolDeclarationSymbol built on a
 * NoolSearchTarget. declarationAt applies the same filter to a plain document offset.
 * isUsageDeclaration decides by route eligibility; for undecided routes it falls back to
 * hasBoundPartialLexicalOccurrences, which requires every reference target to be an authored
 * lexical occurrence in the same .nool file.
 */
package com.valdano.nool

import com.intellij.model.Symbol
import com.intellij.model.psi.PsiSymbolDeclaration
import com.intellij.model.psi.PsiSymbolDeclarationProvider
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement

class NoolSymbolDeclarationProvider : PsiSymbolDeclarationProvider {
  override fun getDeclarations(element: PsiElement, offsetInElement: Int): Collection<PsiSymbolDeclaration> {
    // An element whose containing file has no virtual file yields no declarations.
    val file = element.containingFile?.virtualFile ?: return emptyList()
    // A C# file is handled only when the element is a literal that NoolCSharpReferenceRouting
    // accepts; any other unsupported file yields nothing.
    if (
      !NoolFileKinds.isSupported(file) &&
        !(NoolFileKinds.isCSharp(file) && NoolCSharpReferenceRouting.isLiteral(element))
    ) {
      return emptyList()
    }
    val source = NoolNavigationSources.at(element, offsetInElement) ?: return emptyList()
    if (!isUsageDeclaration(source)) {
      return emptyList()
    }
    val occurrence = source.occurrence ?: return emptyList()
    val symbol = NoolDeclarationSymbol(
      NoolSearchTarget(
        element.project,
        source.file,
        source.range.startOffset,
        source.stamp,
        occurrence.displayName,
        source.generation,
        source.authorityEpoch,
      ),
      source,
    )
    return listOf(object : PsiSymbolDeclaration {
      override fun getDeclaringElement(): PsiElement = element
      // source.range is in file offsets, so shifting by the element's start makes it
      // element-relative; for example, 120..125 in an element starting at 100 becomes 20..25.
      override fun getRangeInDeclaringElement(): TextRange = source.range.shiftRight(-element.textRange.startOffset)
      override fun getSymbol(): Symbol = symbol
    })
  }

  companion object {
    /**
     * lexicalOccurrences adds the matching reference kinds, so one target set can mix a
     * declaration with its uses.
     */
    private val lexicalDeclarations = setOf("LocalDeclaration", "EventParameterDeclaration")
    private val lexicalOccurrences = lexicalDeclarations + setOf("LocalReference", "EventParameterReference")

    private fun isUsageDeclaration(source: NoolNavigationSource): Boolean {
      val occurrence = source.occurrence
      // Only node kinds ending in "Declaration" qualify, and a null occurrence fails as well.
      if (occurrence?.nodeKind?.endsWith("Declaration") != true) return false
      val definitions = source.definition
      return when (definitions.eligibility) {
        // An eligible route is offered as a declaration only when all its targets are FindUsages
        // relations, while an ineligible route is always accepted.
        NoolRouteEligibility.YES -> definitions.isUsageSearch()
        NoolRouteEligibility.NO -> true
        // Undecided routes fall back to lexical local/event-parameter declarations.
        else ->
          occurrence.nodeKind in lexicalDeclarations &&
            (source.references.authoritative || hasBoundPartialLexicalOccurrences(source))
      }
    }

    // True when the references form a single authored, graph-consistent set of lexical occurrences in the same .nool file.
    private fun hasBoundPartialLexicalOccurrences(source: NoolNavigationSource): Boolean {
      val declaration = source.occurrence ?: return false
      val references = source.references
      // The canonical id, graph revision and graph build id must each be non-blank, and a
      // missing one rejects the whole set.
      val canonical = declaration.canonicalSymbolId?.takeIf(String::isNotBlank) ?: return false
      val revision = references.graphRevision?.takeIf(String::isNotBlank) ?: return false
      val build = references.graphBuildId?.takeIf(String::isNotBlank) ?: return false
      if (!source.file.extension.equals("nool", ignoreCase = true) ||
          declaration.canonicalIdentityKind != "Symbol" ||
          declaration.canonicalIdentity != canonical ||
          declaration.authoredUri != declaration.uri) {
        return false
      }
      // Exactly one target may be a declaration, so a declaration with two LocalReference targets
      // passes and two declarations fail.
      if (references.targets.count { it.nodeKind in lexicalDeclarations } != 1) return false
      // Every target must share the declaration's uri, graph revision and build id; the count
      // check above already rules out an empty list.
      return references.targets.all { target ->
        target.nodeKind in lexicalOccurrences &&
          target.sourceLanguage == "nool" &&
          target.authoredPrimary &&
          target.provenance == "Authoring" &&
          target.relationKind == "FindReferences" &&
          target.uri == declaration.uri &&
          target.authoredUri == declaration.uri &&
          target.graphRevision == revision &&
          target.graphBuildId == build
      }
    }

    /**
     * Offset-based counterpart of getDeclarations that skips the file-kind checks and returns the
     * occurrence paired with its file range.
     */
    internal fun declarationAt(
      project: Project,
      file: VirtualFile,
      document: Document,
      offset: Int,
    ): Pair<NoolSemanticNavigationTarget, TextRange>? {
      val source = NoolNavigationSources.at(project, file, document, offset) ?: return null
      if (!isUsageDeclaration(source)) return null
      return source.occurrence?.let { it to source.range }
    }
  }
}
