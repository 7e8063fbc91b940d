/*
 * Action that builds the Doctor report on a pooled thread, then hands it back through invokeLater,
 * because the dialog has to open on the UI thread.
 */
package com.valdano.nool

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.DumbAwareAction

/** Runs Nool Doctor in the background and shows its report. */
class NoolRunDoctorAction : DumbAwareAction() {
    /**
     * Update runs on a background thread and only reads the event's project.
     */
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    override fun update(event: AnActionEvent) {
        event.presentation.isEnabled = event.project != null
    }

    override fun actionPerformed(event: AnActionEvent) {
        // Without a project the action returns quietly, matching the disabled state set in update.
        val project = event.project ?: return
        val application = ApplicationManager.getApplication()
        application.executeOnPooledThread {
            val report = NoolDoctor.run(project)
            application.invokeLater {
                // Skip the dialog if the project closed while the report ran.
                if (!project.isDisposed) {
                    NoolDoctorDialog(project, report).show()
                }
            }
        }
    }
}
