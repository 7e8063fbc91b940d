/*
 * Resolves nool-source documentation links: it parses the URL, finds the local file, picks the
 * open project whose base path contains it, and schedules navigation. It returns null for an
 * unparsable link, a file not in the local file system or no matching project.
 */
package com.valdano.nool

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.platform.backend.documentation.DocumentationLinkHandler
import com.intellij.platform.backend.documentation.DocumentationTarget
import com.intellij.platform.backend.documentation.LinkResolveResult
import java.nio.file.Path

class NoolDocumentationLinkHandler : DocumentationLinkHandler {
    override fun resolveLink(target: DocumentationTarget, url: String): LinkResolveResult? {
        // A null result leaves the link unresolved by this handler.
        val source = NoolDocumentationSource.parse(url) ?: return null
        val file = LocalFileSystem.getInstance().findFileByNioFile(source.path) ?: return null
        // Pick the open project with the longest base path that contains the linked file.
        val project = ProjectManager.getInstance().openProjects
            .filterNot { it.isDisposed }
            .filter { project -> project.basePath?.let { source.path.startsWith(Path.of(it)) } == true }
            .maxByOrNull { project -> project.basePath?.length ?: 0 } ?: return null
        // The zero-based line and character from the link go straight into the descriptor.
        val descriptor = OpenFileDescriptor(project, file, source.line, source.character)
        // Navigation runs later on the UI thread, so the project and file are rechecked before the
        // jump.
        ApplicationManager.getApplication().invokeLater {
            if (!project.isDisposed && file.isValid) descriptor.navigate(true)
        }
        return LinkResolveResult.resolvedTarget(NoolDocumentationFileTarget(project, source, descriptor))
    }
}
