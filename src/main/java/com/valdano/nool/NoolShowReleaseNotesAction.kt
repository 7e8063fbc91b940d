/*
 * Opens the installed plugin's CHANGELOG.md in an editor. The action looks up the plugin by its
 * id, resolves the file under the plugin's install path and finds it through the local file
 * system. If any step yields null, it shows an error notification through notify instead. It is
 * enabled only when the event carries a project.
 */
package com.valdano.nool

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.vfs.LocalFileSystem

class NoolShowReleaseNotesAction : DumbAwareAction() {
    override fun actionPerformed(event: AnActionEvent) {
        // Without a project there is nowhere to open the file or notify.
        val project = event.project ?: return
        val plugin = PluginManagerCore.getPlugin(PluginId.getId("com.valdano.nool"))
        val changelog = plugin?.pluginPath?.resolve("CHANGELOG.md")
            ?.let { LocalFileSystem.getInstance().refreshAndFindFileByNioFile(it) }

        if (changelog == null) {
            notify(project, "The installed Nool release notes are missing. Reinstall the plugin.", NotificationType.ERROR)
            return
        }
        FileEditorManager.getInstance(project).openFile(changelog, true)
    }

    override fun update(event: AnActionEvent) {
        event.presentation.isEnabled = event.project != null
    }

    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
}
