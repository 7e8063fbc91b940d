/*
 * Supplies implicit references that resolve to Nool definitions. The caret's navigation source
 * must have an eligible route that is not a usage search, and a C# position qualifies only as a
 * literal or a specialized definition. Targets become deduplicated platform navigation targets,
 * wrapped as one symbol or as a definition set.
 */
package com.valdano.nool

import com.intellij.model.Symbol
import com.intellij.model.psi.ImplicitReferenceProvider
import com.intellij.model.psi.PsiSymbolReference
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement

class NoolSymbolReferenceProvider : ImplicitReferenceProvider {
  override fun getImplicitReference(element: PsiElement, offsetInElement: Int): PsiSymbolReference? {
    val source = NoolNavigationSources.at(element, offsetInElement) ?: return null
    val definitions = source.definition
    // Usage-search routes are left to NoolSymbolDeclarationProvider, which accepts exactly those.
    if (definitions.eligibility != NoolRouteEligibility.YES || definitions.isUsageSearch()) return null
    if (
      NoolFileKinds.isCSharp(source.file) &&
        !NoolCSharpReferenceRouting.isLiteral(element) &&
        !NoolSemanticDefinitionOwnership.isSpecializedCSharpDefinition(definitions)
    ) return null
    val destinations = definitions.targets
      .mapNotNull { NoolPlatformNavigationTarget.create(element.project, it, source.generation, source.authorityEpoch) }
      .distinct()
    if (destinations.isEmpty()) return null
    val symbols =
      if (destinations.size > 1) {
        listOf(NoolDefinitionSetSymbol(NoolDefinitionSearchTarget(element.project, source, destinations)))
      } else {
        listOf(NoolDefinitionSymbol(source, destinations.single()))
      }
    return object : PsiSymbolReference {
      override fun getElement(): PsiElement = element
      override fun getRangeInElement(): TextRange = source.range.shiftRight(-element.textRange.startOffset)
      override fun resolveReference(): Collection<Symbol> {
        // Once the source is no longer current for the project, resolution yields no symbols.
        return if (source.isCurrent(element.project)) symbols else emptyList()
      }
    }
  }
}

/**
 * True only when there are targets and all of them are FindUsages relations.
 */
fun NoolCachedSemanticRoute.isUsageSearch(): Boolean =
  targets.isNotEmpty() && targets.all { it.relationKind == "FindUsages" }
