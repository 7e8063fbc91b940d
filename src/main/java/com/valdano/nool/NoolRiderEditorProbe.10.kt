/*
 * Supplies predicates and small helpers for a probe that times semantic navigation against the
 * Nool language server. A status counts as settled when no build is running and the published
 * revision equals the requested one. Other helpers turn regex matches into offset and name pairs,
 * and pick a class selector that is declared only once.
 */
package com.valdano.nool

import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import kotlin.jvm.internal.Ref
import kotlin.text.MatchResult
import org.eclipse.lsp4j.services.LanguageServer

object NoolRiderEditorProbe {
  data class CompletedDefinitionRequest(
    val requestId: String,
    val requestMilliseconds: Long,
    val queryMilliseconds: Long,
    val traceEvents: List<String>,
  )

  internal data class NoolClassSelectorProbeTarget(
    val className: String,
    val declarationOffset: Int,
    val declarationText: String,
  )

  private data class NoolModuleDirectiveTarget(
    val path: Path,
    val literal: String,
    val sourceOffset: Int,
  )

  private fun measureSemanticNavigationAlwaysTrue(status: NoolProbeWorkspaceSemanticStatus): Boolean = true

  private fun measureSemanticNavigationIdle(
    previousRequestIds: Set<String?>,
    candidate: NoolProbeWorkspaceSemanticStatus,
  ): Boolean {
    // Trace events are scanned for a new completed definition request only after any build has
    // finished and the published revision has caught up.
    if (candidate.buildInFlight) {
      return false
    }
    if (candidate.requestedRevision != candidate.publishedRevision) {
      return false
    }

    return completedDefinitionRequest(candidate.recentTraceEvents, previousRequestIds) != null
  }

  private fun isNewTraceEvent(
    previousRequestIds: Set<String?>,
    event: NoolProbeSemanticTraceEvent,
  ): Boolean = event.requestId !in previousRequestIds

  private fun measureSemanticNavigationRecordDuration(
    riderActionMilliseconds: Ref.LongRef,
    duration: Long,
  ) {
    riderActionMilliseconds.element = duration
  }

  private fun isSettledStatus(status: NoolProbeWorkspaceSemanticStatus): Boolean =
    !status.buildInFlight && status.requestedRevision == status.publishedRevision

  /**
   * The cast requires a NoolLsp4jServer; any other LanguageServer throws ClassCastException.
   */
  private fun statusOf(languageServer: LanguageServer): CompletableFuture<*> {
    return (languageServer as NoolLsp4jServer).status()
  }

  /**
   * This is true only after the edit's rebuild has finished: both revisions equal the pre-edit
   * requested revision, exactly one build ran since afterEdit (7 becomes 8), and one snapshot is
   * retained.
   */
  private fun captureSemanticNavigationPerformanceCheck(
    before: NoolProbeWorkspaceSemanticStatus,
    afterEdit: NoolProbeNavigationPerformance,
    status: NoolProbeWorkspaceSemanticStatus,
  ): Boolean =
    status.requestedRevision == before.requestedRevision &&
      status.publishedRevision == before.requestedRevision &&
      status.buildCount == afterEdit.status.buildCount + 1 &&
      status.retainedSnapshotCount == 1 &&
      !status.buildInFlight

  private fun sharedClassTargetFor(
    nussSource: String,
    siblingStyleSources: List<String>,
    candidate: String,
  ): NoolClassSelectorProbeTarget? {
    val declarations = classSelectorDeclarations(nussSource, candidate)
    // singleOrNull rejects both zero and several declarations, so the chosen target is
    // unambiguous.
    val declaration = declarations.singleOrNull() ?: return null
    if (siblingStyleSources.any { classSelectorDeclarations(it, candidate).isNotEmpty() }) {
      return null
    }
    return NoolClassSelectorProbeTarget(candidate, declaration.first, declaration.second)
  }

  /**
   * The offset skips the first matched character, and the name comes from the argument.
   */
  private fun classNameDeclaration(className: String, match: MatchResult): Pair<Int, String> =
    (match.range.first + 1) to className

  private fun suffixDeclaration(suffix: String, match: MatchResult): Pair<Int, String> =
    (match.range.first + 1) to suffix

  private fun tokenDeclarationStart(match: MatchResult): Pair<Int, String> =
    match.range.first to match.value

  /**
   * This gives the start of a leaf that ends where the match ends; a match over 10..19 with a
   * 4-character leaf yields 16.
   */
  private fun tokenDeclarationLeaf(leaf: String, match: MatchResult): Pair<Int, String> =
    (match.range.last - leaf.length + 1) to leaf

  private fun metadataLiteralGroup(match: MatchResult): String = match.groupValues[1]

  private fun sharedClassTargetSplit(match: MatchResult): Sequence<String> {
    // A leading whitespace run in group 1 yields an empty first token.
    val classTokens = match.groupValues[1].split(Regex("\\s+")).asSequence()
    return classTokens
  }
}
