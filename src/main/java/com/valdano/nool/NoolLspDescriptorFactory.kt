/*
 * Decides whether an opened file gets a Nool language server and builds its descriptor, returning
 * null when the project setting is off or the file kind is unsupported.
 */
package com.valdano.nool

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile

internal object NoolLspDescriptorFactory {
    fun create(project: Project, file: VirtualFile): NoolLspServerDescriptor? {
        if (!NoolProjectSettings.getInstance(project).enabled) return null
        val unityRoot = NoolUnityProjectLocator.resolve(project, file)
        if (!NoolFileKinds.isLanguageServerSupported(file)) return null
        // Prefer the Unity project root; otherwise fall back to the file's folder.
        val workspaceRoot = unityRoot
            ?.let { LocalFileSystem.getInstance().refreshAndFindFileByPath(it.toString().replace('\\', '/')) }
            ?: file.parent
            ?: file
        // The Unity root may be null, but the workspace root never is; a file with no parent
        // becomes its own workspace root.
        return NoolLspServerDescriptor(project, unityRoot, workspaceRoot)
    }
}
