/*
 * Opens the Nool package documentation in an editor for the Unity project resolved from the
 * current project and the first selected file. If no documentation path resolves, or the file
 * cannot be found, it shows an error notification instead.
 */
package com.valdano.nool

import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.vfs.LocalFileSystem

class NoolOpenDocumentationAction : DumbAwareAction() {
    override fun update(event: AnActionEvent) {
        // Enabled whenever a project is open; whether the documentation exists is checked only
        // when the action runs.
        event.presentation.isEnabled = event.project != null
    }

    override fun actionPerformed(event: AnActionEvent) {
        val project = event.project ?: return
        val selectedFile = FileEditorManager.getInstance(project).selectedFiles.firstOrNull()
        // The first selected file may be null when no editor is open, and it is passed to the
        // locator in that case too.
        val unityRoot = NoolUnityProjectLocator.resolve(project, selectedFile)
        val documentation = unityRoot?.let(NoolUnityProjectLocator::documentationPath)
        if (documentation == null) {
            notify(
                project,
                "Nool package documentation was not found. Open a Unity project with com.nool.framework installed and run Doctor.",
                NotificationType.ERROR
            )
            return
        }

        // Refreshing before the lookup lets a file written since the last virtual file system scan
        // still be found.
        val file = LocalFileSystem.getInstance().refreshAndFindFileByPath(documentation.toString())
        if (file == null) {
            notify(project, "Nool documentation could not be opened at $documentation.", NotificationType.ERROR)
            return
        }
        FileEditorManager.getInstance(project).openFile(file, true)
    }

    /**
     * update reads only the project, so it runs on a background thread.
     */
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
}
