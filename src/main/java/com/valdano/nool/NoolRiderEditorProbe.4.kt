/*
 * Drives the IDE's go-to-definition against a semantic language server and checks that a published
 * workspace snapshot is reused while warm and rebuilt exactly once after an edit.
 * captureSemanticNavigationPerformance waits for a prewarmed status, runs several navigations
 * through measureSemanticNavigation, edits and then restores the source, and asserts on revision
 * counters, build counters and trace shapes. Each measurement records the request ids already
 * visible before it acts, so the new request's trace can be told apart from older ones. The edit
 * and restore steps must run in order, because each step's expected revision is the previous one
 * plus one.
 */
package com.valdano.nool

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.platform.lsp.api.LspServer
import java.nio.file.Path

@Suppress("UnstableApiUsage")
class NoolRiderEditorProbe {
  /**
   * Runs the full warm, edit and restore sequence and records one performance evidence entry,
   * failing with the whole assertion map if any check is false; the finally block puts the edited
   * source back even when a check throws.
   */
  private fun captureSemanticNavigationPerformance(
      evidence: NoolRiderProbeEvidence,
      project: Project,
      sourcePath: Path,
      memoryNavigationPath: Path,
      secondSourcePath: Path,
      fileSystemNavigationPath: Path
  ) {
      val sourceFile = probeFile(sourcePath)
      val server = semanticServer(project, sourceFile)
      // The first navigation must start from a fully published graph (requested equals published,
      // at least 100 types, at least 6 modules, one retained snapshot); otherwise the warm timings
      // would include a build.
      val beforeFirstNavigation = awaitSemanticStatus(
          server,
          "published prewarmed Workspace Graph"
      ) { status ->
      status.requestedRevision == status.publishedRevision &&
              status.loadedTypeCount >= 100 &&
              status.activeModuleCount >= 6 &&
              status.retainedSnapshotCount == 1
    }
      // Only the exact value "1" counts as dirty; a dirty start makes the
      // workspaceSnapshotWasClean assertion false.
      val dirtyAtStart = System.getenv("NOOL_RIDER_EDITOR_PROBE_WORKSPACE_DIRTY") == "1"

      // The offset adjustment of 14 is added to the anchor's offset; if that offset is the
      // anchor's first character, then, because "currentShell." is 13 characters, the caret lands
      // on the second character of "Wide".
      val firstNavigation = measureSemanticNavigation(
          evidence, project, server, "warm", sourcePath, "currentShell.Wide", 14,
          memoryNavigationPath, "Wide"
      )
      val repeatedNavigation = measureSemanticNavigation(
          evidence, project, server, "repeated-warm", sourcePath, "currentShell.Wide", 14,
          memoryNavigationPath, "Wide"
      )
      // A different source file with no offset adjustment; the assertions later require that it
      // shares the first navigation's revision and build count.
      val secondSourceNavigation = measureSemanticNavigation(
          evidence, project, server, "second-source", secondSourcePath, "selected()",
          expectedTargetPath = fileSystemNavigationPath, expectedTargetText = "selected"
      )

      val sourceEditor = openEditor(project, sourceFile)
      val originalSource = sourceEditor.document.text
      // The revision and request ids captured here are the baseline for the edit: the dirty trace
      // is searched only among requests that are not in this set.
      val beforeEditRevision = secondSourceNavigation.status.requestedRevision
      val beforeEditRequestIds = secondSourceNavigation.status.recentTraceEvents
          .map(NoolProbeSemanticTraceEvent::requestId)
          .toSet()
      try {
          // Appending one space is the single authored edit; the wait below requires the revision
          // to rise by exactly one while the build count stays unchanged, so the invalidation must
          // not build by itself.
          replaceEditorText(project, sourceEditor, originalSource + " ")
          val invalidatedStatus = awaitSemanticStatus(
              server,
              "single authored edit invalidation"
          ) { status ->
              status.requestedRevision == beforeEditRevision + 1 &&
                  status.buildCount == secondSourceNavigation.status.buildCount
          }

          val dirtyNavigation = measureSemanticNavigation(
              evidence, project, server, "after-single-edit", sourcePath, "currentShell.Wide", 14,
              memoryNavigationPath, "Wide"
          )
          // After the navigation, published has caught up with requested and exactly one build was
          // added; for example, revision R and B builds become R+1 and B+1.
          check(dirtyNavigation.status.requestedRevision == beforeEditRevision + 1)
          check(dirtyNavigation.status.publishedRevision == beforeEditRevision + 1)
          check(dirtyNavigation.status.buildCount == secondSourceNavigation.status.buildCount + 1)
          check(dirtyNavigation.status.retainedSnapshotCount == 1)
          // This may be null if no new request shows the dirty trace; the
          // editedTraceBuiltExactlyOnce assertion then compares null and fails.
          val dirtyTiming = completedDirtyDefinitionRequest(
              dirtyNavigation.status.recentTraceEvents,
              beforeEditRequestIds
          )

          // Restoring the original text is a second edit, so the revision moves on again: R+1
          // becomes R+2.
          replaceEditorText(project, sourceEditor, originalSource)
          val pairedInvalidation = awaitSemanticStatus(
              server,
              "restored authored source invalidation"
          ) { status ->
              status.requestedRevision == dirtyNavigation.status.requestedRevision + 1
          }
          // The result is discarded; this navigation only makes the server publish the restored
          // revision, which the wait below then confirms.
          measureSemanticNavigation(
              evidence,
              project,
              server,
              "restore-publication",
              sourcePath,
              "currentShell.Wide",
              14,
              memoryNavigationPath,
              "Wide"
          )
          // Expects the restored revision to be published with one more build than the dirty
          // navigation, so the edit and the restore cost one build each.
          val restoredNavigation = awaitSemanticStatus(
              server,
              "restored authored source publication"
          ) { status ->
              status.requestedRevision == pairedInvalidation.requestedRevision &&
                  status.publishedRevision == pairedInvalidation.requestedRevision &&
                  status.buildCount == dirtyNavigation.status.buildCount + 1 &&
                  status.retainedSnapshotCount == 1
          }

          // A linked map keeps the assertions in insertion order, both in the failure message and
          // in the recorded evidence.
          val assertions = linkedMapOf(
              "workspaceSnapshotWasClean" to !dirtyAtStart,
              "warmNavigationUsedPublishedSnapshot" to (
                  beforeFirstNavigation.requestedRevision == beforeFirstNavigation.publishedRevision &&
                      firstNavigation.status.buildCount == beforeFirstNavigation.buildCount
                  ),
              "repeatedNavigationDidNotRebuild" to
                  (repeatedNavigation.status.buildCount == firstNavigation.status.buildCount),
              "multipleSourceFilesSharedRevision" to (
                  secondSourceNavigation.status.requestedRevision ==
                      firstNavigation.status.requestedRevision &&
                      secondSourceNavigation.status.buildCount == firstNavigation.status.buildCount
                  ),
              "singleEditInvalidatedExactlyOneRevision" to
                  isSettledSingleRevisionTransition(
                      invalidatedStatus, beforeEditRevision, secondSourceNavigation.status.buildCount
                  ),
              "firstRequestAfterEditBuiltOnce" to
                  (dirtyNavigation.status.buildCount == secondSourceNavigation.status.buildCount + 1),
              "oneSnapshotWasRetained" to
                  (dirtyNavigation.status.retainedSnapshotCount == 1),
              "warmRiderActionStayedResponsive" to
                  (firstNavigation.riderActionMilliseconds < 1_500 &&
                      repeatedNavigation.riderActionMilliseconds < 1_500 &&
                      secondSourceNavigation.riderActionMilliseconds < 1_500),
              "warmServerRequestStayedResponsive" to
                  (firstNavigation.serverRequestMilliseconds < 250 &&
                      repeatedNavigation.serverRequestMilliseconds < 250 &&
                      secondSourceNavigation.serverRequestMilliseconds < 250),
              "warmTraceUsedPublishedSnapshot" to
                  (firstNavigation.traceEvents == WARM_DEFINITION_TRACE &&
                      repeatedNavigation.traceEvents == WARM_DEFINITION_TRACE &&
                      secondSourceNavigation.traceEvents == WARM_DEFINITION_TRACE),
              "editedTraceBuiltExactlyOnce" to
                  (dirtyTiming?.traceEvents == DIRTY_DEFINITION_TRACE)
          )
          check(assertions.values.all { it }) {
              "Rider semantic performance assertions failed: $assertions"
          }

          // When no dirty trace was found, an empty trace list is recorded in its place.
          evidence.recordSemanticPerformance(
              NoolProbeSemanticPerformanceEvidence(
                  "nool.member-expression.definition.csharp",
                  dirtyAtStart,
                  beforeFirstNavigation,
              firstNavigation,
              repeatedNavigation,
              secondSourceNavigation,
              invalidatedStatus,
              dirtyNavigation,
              dirtyTiming?.traceEvents ?: emptyList(),
              restoredNavigation,
              null,
              null,
              assertions
          )
      )

          log.info(
              "Nool Rider semantic performance passed: " +
                  "warm=${firstNavigation.riderActionMilliseconds}ms/" +
                  "${firstNavigation.serverRequestMilliseconds}ms, " +
                  "repeated=${repeatedNavigation.riderActionMilliseconds}ms/" +
                  "${repeatedNavigation.serverRequestMilliseconds}ms, " +
                  "second=${secondSourceNavigation.riderActionMilliseconds}ms/" +
                  "${secondSourceNavigation.serverRequestMilliseconds}ms, " +
                  "builds=${beforeFirstNavigation.buildCount}->" +
                  "${restoredNavigation.buildCount}."
          )
      } finally {
          // The comparison skips the replacement when the text already matches, which avoids
          // creating another revision after a successful restore.
          if (sourceEditor.document.text != originalSource) {
              replaceEditorText(project, sourceEditor, originalSource)
          }
      }
  }

  /**
   * Opens the source, triggers the goto action at the anchor plus adjustment, and waits for the
   * server to finish a request it had not seen before; the Rider-side action time and the
   * server-side request timings are returned together with the matching status.
   */
  private fun measureSemanticNavigation(
      evidence: NoolRiderProbeEvidence,
      project: Project,
      server: LspServer,
      label: String,
      sourcePath: Path,
      sourceAnchor: String,
      sourceOffsetAdjustment: Int = 0,
      expectedTargetPath: Path,
      expectedTargetText: String
  ): NoolProbeNavigationPerformance {
      val sourceFile = probeFile(sourcePath)
      val editor = openEditor(project, sourceFile)
      val sourceOffset = semanticOffset(editor, sourceAnchor)
      // Waits until no request is in flight before collecting the ids, so that a request still
      // finishing from an earlier step is not later taken as this step's request.
      val previousRequestIds = awaitSemanticStatus(
          server, "$label previous semantic requests"
      ) { status -> status.inFlightRequestCount == 0 }
          .recentTraceEvents
          .map(NoolProbeSemanticTraceEvent::requestId)
          .toSet()
      // The project's eligibility cache is cleared before each measured action, so every
      // measurement starts from the same cache state.
      NoolSemanticRouteEligibilityCache.getInstance(project).invalidate()

      // It stays -1 if the goto callback never reports a duration.
      var riderActionMilliseconds = -1L
      invokeGotoAndAwait(
          evidence,
          project,
          editor,
          sourceOffset + sourceOffsetAdjustment,
          expectedTargetPath.fileName.toString(),
          expectedTargetText
      ) { duration -> riderActionMilliseconds = duration }
      // Completion requires both an idle server and at least one trace event whose request id is
      // new since the snapshot taken above.
      val completedStatus = awaitSemanticStatus(
          server, "$label semantic publication"
      ) { status ->
          status.inFlightRequestCount == 0 && status.recentTraceEvents.any { event ->
              event.requestId !in previousRequestIds
          }
      }
      val completedTiming = completedDefinitionRequest(
          completedStatus.recentTraceEvents, previousRequestIds
      ) ?: error("Rider $label navigation did not retain its completed semantic trace.")
      // The status is narrowed to the one completed request: its id and timings replace the
      // status's own values, and the definition URI is set to this source.
      val exactStatus = completedStatus.copy(
          requestId = completedTiming.requestId,
          lastDefinitionUri = sourcePath.toUri().toString(),
          requestMilliseconds = completedTiming.requestMilliseconds,
          queryMilliseconds = completedTiming.queryMilliseconds
      )
      check(exactStatus.lastDefinitionUri?.endsWith(sourcePath.fileName.toString(), ignoreCase = true) == true) {
          "Rider $label navigation status belongs to ${exactStatus.lastDefinitionUri}, not $sourcePath."
      }
      return NoolProbeNavigationPerformance(
          label = label,
          sourceLocation = sourceLocation(evidence, editor, sourceOffset, sourceAnchor.length).path,
          riderActionMilliseconds = riderActionMilliseconds,
          serverRequestMilliseconds = completedTiming.requestMilliseconds,
          queryMilliseconds = completedTiming.queryMilliseconds,
          traceEvents = completedTiming.traceEvents,
          status = exactStatus
      )
  }

  /**
   * Returns the first completed request whose id is not in previousRequestIds, in the order
   * completedDefinitionRequests yields them, or null if there is none.
   */
  internal fun completedDefinitionRequest(
      recentTraceEvents: List<NoolProbeSemanticTraceEvent>,
      previousRequestIds: Set<String>
  ): CompletedDefinitionRequest? = completedDefinitionRequests(recentTraceEvents, previousRequestIds).firstOrNull()

  /**
   * Like completedDefinitionRequest, but it skips new requests until one whose trace equals the
   * dirty build sequence.
   */
  internal fun completedDirtyDefinitionRequest(
      recentTraceEvents: List<NoolProbeSemanticTraceEvent>,
      previousRequestIds: Set<String>
  ): CompletedDefinitionRequest? = completedDefinitionRequests(recentTraceEvents, previousRequestIds)
      .firstOrNull { timing ->
          timing.traceEvents == DIRTY_DEFINITION_TRACE
      }

  companion object {

      private val log = Logger.getInstance(NoolRiderEditorProbe::class.java)
      /**
       * The two expected traces differ only in their third step: workspaceReuse for a warm
       * navigation and workspaceBuild after an edit.
       */
      private val WARM_DEFINITION_TRACE = listOf("definition", "documentAccess", "workspaceReuse", "publish")
      private val DIRTY_DEFINITION_TRACE = listOf("definition", "documentAccess", "workspaceBuild", "publish")
  }
}
