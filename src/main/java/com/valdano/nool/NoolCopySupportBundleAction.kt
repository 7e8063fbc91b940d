/*
 * Builds a support bundle off the UI thread and copies it to the clipboard, then reports the
 * outcome with a notification. The action works only when a project is open. Creation runs on a
 * pooled thread, and clipboard and notification work is posted back through invokeLater after a
 * disposal check.
 */
package com.valdano.nool

import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.project.DumbAwareAction
import java.awt.datatransfer.StringSelection

class NoolCopySupportBundleAction : DumbAwareAction() {
    /**
     * BGT is enough because update only reads the event's project.
     */
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    override fun update(event: AnActionEvent) {
        event.presentation.isEnabled = event.project != null
    }

    override fun actionPerformed(event: AnActionEvent) {
        val project = event.project ?: return
        ApplicationManager.getApplication().executeOnPooledThread {
            // runCatching turns any exception from bundle creation into a failure result, so
            // nothing escapes the pooled thread.
            val result = runCatching { NoolSupportBundle.create(project) }
            result.onSuccess { bundle ->
                ApplicationManager.getApplication().invokeLater {
                    // The project may have closed while the bundle was built; the result is then
                    // dropped.
                    if (project.isDisposed) return@invokeLater
                    CopyPasteManager.getInstance().setContents(StringSelection(bundle))
                    notify(project, "Sanitized Nool support bundle copied to the clipboard.", NotificationType.INFORMATION)
                }
            }
            result.onFailure { throwable ->
                val message = throwable.message ?: throwable.javaClass.simpleName
                // The error is recorded here, before the UI hop, so it is kept even if the project
                // is disposed.
                NoolLifecycleHistory.recordError("Support bundle failed: $message")
                ApplicationManager.getApplication().invokeLater {
                    if (!project.isDisposed) {
                        notify(project, "Nool support bundle could not be created: $message", NotificationType.ERROR)
                    }
                }
            }
        }
    }
}
