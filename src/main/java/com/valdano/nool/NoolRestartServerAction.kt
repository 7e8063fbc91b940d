/*
 * Restarts the Nool language server on demand. When the project settings disable the server, it
 * only shows a warning. Otherwise it records the restart in lifecycle history, drops the project's
 * cached route eligibility, asks the LSP manager to stop and restart the Nool server, and then
 * notifies the user. update enables the action whenever a project is open.
 */
package com.valdano.nool

import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.platform.lsp.api.LspServerManager

class NoolRestartServerAction : DumbAwareAction() {
    override fun actionPerformed(event: AnActionEvent) {
        val project = event.project ?: return
        val settings = NoolProjectSettings.getInstance(project)
        if (!settings.enabled) {
            notify(project, "Nool Language Server is disabled in project settings.", NotificationType.WARNING)
            return
        }

        NoolLifecycleHistory.recordRestart()
        // The eligibility cache is invalidated before the restart, so later routing lookups do not
        // reuse answers cached before it.
        NoolSemanticRouteEligibilityCache.getInstance(project).invalidate()
        LspServerManager.getInstance(project).stopAndRestartIfNeeded(NoolLspServerSupportProvider::class.java)
        notify(project, "Nool Language Server restart requested.", NotificationType.INFORMATION)
    }

    override fun update(event: AnActionEvent) {
        event.presentation.isEnabled = event.project != null
    }

    /**
     * Enablement depends only on the project, so update can run on a background thread.
     */
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
}
