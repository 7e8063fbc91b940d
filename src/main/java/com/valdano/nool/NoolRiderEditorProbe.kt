/*
 * Schedules at most one delayed background check per project that polls the Nool language server
 * until it reports an open document, then runs the probes enabled by environment variables. The
 * `scheduled` set is the shared state: it blocks a second probe for the same project until the
 * current one finishes in `finally`. The controller-read probe opens a template and a C# file,
 * then switches the template between its baseline and bound text. After each switch it polls the
 * C# editor's highlighters until the flagged members match what that phase expects. Document edits
 * and markup reads run on the UI thread through `invokeAndWait`, while the waiting runs on the
 * background thread.
 */
package com.valdano.nool

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.DocumentMarkupModel
import com.intellij.openapi.project.Project
import com.intellij.platform.lsp.api.LspServerManager
import com.intellij.platform.lsp.api.LspServerState
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

// Startup probe that waits for the Nool language server to attach to an open Rider editor and then,
// when enabled through environment variables, checks the editor providers and the controller-read inspections.
object NoolRiderEditorProbe {
    private val log = Logger.getInstance(NoolRiderEditorProbe::class.java)
    /**
     * A concurrent key set, because `schedule` and the `finally` cleanup run on different threads.
     */
    private val scheduled: MutableSet<Project> = ConcurrentHashMap.newKeySet()

    fun schedule(project: Project, descriptor: NoolLspServerDescriptor) {
        // `add` returns false when the project is already present, so calls made while a probe is
        // still running are dropped.
        if (!scheduled.add(project)) return

        // `delayedExecutor` starts the probe on the common pool after 250 ms, and the probe then
        // blocks that thread with sleeps.
        CompletableFuture.runAsync(
            { verifyAttachment(project, descriptor) },
            CompletableFuture.delayedExecutor(250, TimeUnit.MILLISECONDS)
        )
    }

    private fun verifyAttachment(project: Project, descriptor: NoolLspServerDescriptor) {
        try {
            // 120 attempts with a 250 ms sleep each give about 30 seconds, which matches the
            // warning text; status requests that wait up to 3 s can stretch this.
            repeat(120) {
                if (project.isDisposed) return

                val server = LspServerManager.getInstance(project)
                    .getServersForProvider(NoolLspServerSupportProvider::class.java)
                    .firstOrNull { it.descriptor == descriptor && it.state == LspServerState.Running }

                val status = server?.let { runningServer ->
                    runCatching {
                        runningServer.sendRequestSync<NoolServerStatus>(3_000) {
                            it.getServerStatus()
                        }
                    }.getOrNull()
                }

                // A running server that reports zero open documents still counts as not attached.
                if (status != null && status.openDocumentCount > 0) {
                    log.info("Nool editor attachment verified: openDocuments=${status.openDocumentCount}, languages=${status.attachedLanguages.joinToString()}.")
                    // Each probe runs only when its variable is exactly "1". Any exception from
                    // either probe reaches the `Throwable` handler below and is recorded.
                    if (System.getenv("NOOL_RIDER_EDITOR_PROBE") == "1") {
                        verifyEditorProviders(project)
                    }
                    if (System.getenv("NOOL_RIDER_CONTROLLER_READS_PROBE") == "1") {
                        verifyControllerReadInspections(project)
                    }
                    return
                }

                Thread.sleep(250)
            }

            val detail = "Nool Language Server connected, but Rider did not attach an open editor document within 30 seconds."
            NoolLifecycleHistory.recordError(detail)
            log.warn(detail)
        } catch (error: InterruptedException) {
            // Restores the interrupt flag and records no error.
            Thread.currentThread().interrupt()
        } catch (error: Throwable) {
            val detail = error.message ?: error.javaClass.simpleName
            NoolLifecycleHistory.recordError("Rider editor attachment probe failed: $detail")
            log.warn("Rider editor attachment probe failed.", error)
        } finally {
            // Runs on success, timeout, failure and the disposed-project return, so a later
            // `schedule` call can probe again.
            scheduled.remove(project)
        }
    }

    private fun verifyControllerReadInspections(project: Project) {
        val templatePath = configuredProbePath("NOOL_RIDER_CONTROLLER_READS_TEMPLATE")
        val boundTemplate = Files.readString(configuredProbePath("NOOL_RIDER_CONTROLLER_READS_BOUND_TEMPLATE"))
        val sourcePath = configuredProbePath("NOOL_RIDER_CONTROLLER_READS_CSHARP")
        val template = openEditor(project, probeFile(templatePath), focus = false)
        // Captured before any edit so the last phase can restore the original template.
        val baselineTemplate = template.document.text

        val csharp = openEditor(project, probeFile(sourcePath), focus = false)

        val bound = setOf("derivedStringValue", "derivedDoubledValue", "incrementCounter")
        val all = bound + "trulyUnused"
        // The three phases expect all four members flagged, then only `trulyUnused` once the
        // template binds the others, then all four again after the revert.
        verifyUnusedMembers(project, csharp, names = all, expectedUnused = all, phase = "baseline")

        replaceTemplate(project, template, boundTemplate)
        verifyUnusedMembers(project, csharp, names = all, expectedUnused = setOf("trulyUnused"), phase = "bound")

        replaceTemplate(project, template, baselineTemplate)
        verifyUnusedMembers(project, csharp, names = all, expectedUnused = all, phase = "removed")
        log.info("Nool controller reads native inspection probe passed.")
    }

    private fun replaceTemplate(project: Project, template: Editor, text: String) {
        // The document edit is made on the UI thread inside a write command, and the probe thread
        // blocks until it is done.
        ApplicationManager.getApplication().invokeAndWait {
            WriteCommandAction.runWriteCommandAction(project) {
                template.document.setText(text)
            }
        }
    }

    private fun verifyUnusedMembers(
        project: Project,
        csharp: Editor,
        names: Set<String>,
        expectedUnused: Set<String>,
        phase: String
    ) {
        var observed = emptySet<String>()
        var stableObservations = 0
        // At most 240 polls of 250 ms, about 60 seconds. For example, matches on polls 5, 6 and 7
        // return at poll 7, while a mismatch on poll 6 resets the count to zero.
        repeat(240) {
            ApplicationManager.getApplication().invokeAndWait {
                // Collects tooltips from both the document's markup model and the editor's own
                // markup, keeping only those that contain "other places".
                val descriptions = (
                    DocumentMarkupModel.forDocument(csharp.document, project, false).allHighlighters.asSequence() +
                        csharp.markupModel.allHighlighters.asSequence()
                    )
                    .mapNotNull { it.errorStripeTooltip?.toString() }
                    .filter { it.contains("other places") }
                    .toList()
                // Names are matched inside single quotes, so one name cannot match as part of a
                // longer one.
                observed = names.filterTo(mutableSetOf()) { name ->
                    descriptions.any { "'$name'" in it }
                }
            }
            // The expected set has to be seen on three consecutive polls before the phase counts as settled.
            stableObservations = if (observed == expectedUnused) stableObservations + 1 else 0
            if (stableObservations >= 3) {
                log.info("Nool controller reads native inspection phase $phase: unused=${observed.sorted()}.")
                return
            }
            Thread.sleep(250)
        }

        // `error` throws `IllegalStateException`, which `verifyAttachment` catches, records and
        // logs.
        error("Rider C# unused inspection phase $phase expected $expectedUnused but got $observed.")
    }

    private val WARM_DEFINITION_TRACE = listOf(
        "definition request started",
        "workspace revision requested",
        "snapshot hit",
        "snapshot dirty?",
        "query started",
        "query finished",
        "response returned"
    )

    private val DIRTY_DEFINITION_TRACE = listOf(
        "definition request started",
        "workspace revision requested",
        "snapshot miss",
        "snapshot dirty?",
        "build started",
        "build finished",
        "query started",
        "query finished",
        "response returned"
    )

}
