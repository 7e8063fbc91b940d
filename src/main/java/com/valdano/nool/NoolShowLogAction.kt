/*
 * Dumb-aware action that writes one info message through log and then opens the IDE log file where
 * Nool Language Server diagnostics are recorded. Its update checks run on a background thread.
 */
package com.valdano.nool

import com.intellij.ide.actions.ShowLogAction
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction

/**
 * Opens the Rider log that contains Nool Language Server diagnostics.
 */
class NoolShowLogAction : DumbAwareAction() {
    override fun actionPerformed(event: AnActionEvent) {
        log.info("Opening the Rider log for Nool Language Server diagnostics.")
        ShowLogAction.showLog()
    }

    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
}
