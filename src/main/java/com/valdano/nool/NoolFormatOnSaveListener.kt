/*
 * Reformats Nool-family source files just before the IDE saves them and writes the result back
 * only if the document did not change meanwhile. On a save or a reload from disk, it checks the
 * extension, finds the open project that owns the file and reads that project's formatOnSave
 * setting. Formatting runs on a pooled thread, through a running Nool language server or else
 * NoolRepositoryFormatter. The result is applied and saved in a write action on the UI thread. A
 * shared inFlight set, keyed by normalized path, allows one format per file at a time.
 */
package com.valdano.nool

import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileDocumentManagerListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.lsp.api.LspServerManager
import com.intellij.platform.lsp.api.LspServerState
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/**
 * Formats saved Nool source files when format-on-save is enabled, through the
 * running Nool language server or, when none is running, the repository formatter.
 */
class NoolFormatOnSaveListener : FileDocumentManagerListener {
    /**
     * A reload from disk goes through the same checks and formatting as a save.
     */
    override fun fileContentReloaded(file: VirtualFile, document: Document) {
        beforeDocumentSaving(document)
    }

    override fun beforeDocumentSaving(document: Document) {
        val file = FileDocumentManager.getInstance().getFile(document) ?: return
        if (!file.isInLocalFileSystem) return

        val path = runCatching { Path.of(file.path) }.getOrNull() ?: return
        // Takes the lowercased text after the last dot, so "View.NOOL" gives "nool"; a name with
        // no dot is skipped.
        if (path.fileName.toString().substringAfterLast('.', "").lowercase() !in AUTHORED_EXTENSIONS) {
            return
        }
        val project = owningProject(path) ?: return
        if (!NoolProjectSettings.getInstance(project).formatOnSave) return

        // Normalizing makes different spellings of one path share a single inFlight entry.
        val key = path.toAbsolutePath().normalize().toString()
        // While a format for this file is running, another save goes through unformatted.
        if (!inFlight.add(key)) return

        // Read on the calling thread; the write step compares against it to detect edits made
        // during formatting.
        val originalText = document.text
        ApplicationManager.getApplication().executeOnPooledThread {
            var replacementScheduled = false
            try {
                if (!NoolRepositoryFormatter.isAuthoredCandidate(path)) return@executeOnPooledThread

                // Only a server in the Running state is used; otherwise the repository formatter
                // is the fallback.
                val resident = LspServerManager.getInstance(project)
                    .getServersForProvider(NoolLspServerSupportProvider::class.java)
                    .firstOrNull { it.state == LspServerState.Running }

                val replacement = if (resident == null) {
                    // No running language server: fall back to the repository formatter.
                    NoolRepositoryFormatter.format(path, originalText)
                } else {
                    // Blocks this pooled thread for up to 15 seconds; a null result is turned into
                    // an exception.
                    val response = resident.sendRequestSync(timeoutMs = 15_000) { server ->
                        (server as NoolLsp4jServer).formatAuthoredSource(
                            NoolAuthoredFormattingParams().also {
                                it.path = path.toString()
                                it.text = originalText
                            },
                        )
                    } ?: error("Nool formatting did not return a result; saved bytes were preserved.")
                    // Any diagnostic aborts the format; the exception reaches the catch below and
                    // becomes a notification.
                    if (response.diagnostics.isNotEmpty()) {
                        error("Source has formatter diagnostics; saved bytes were preserved. See Nool diagnostics.")
                    }
                    // If the server does not own the file, the replacement is null and nothing
                    // changes.
                    if (response.owned) response.text else null
                }

                if (replacement == null || replacement == originalText) return@executeOnPooledThread

                // Set before scheduling, so the outer finally leaves releasing the key to the UI
                // task.
                replacementScheduled = true
                ApplicationManager.getApplication().invokeLater {
                    try {
                        if (project.isDisposed) return@invokeLater
                        ApplicationManager.getApplication().runWriteAction {
                            // An edit made after originalText was read would be overwritten, so
                            // the formatted text is dropped.
                            if (document.text != originalText) {
                                LOG.warn("Skipped format-on-save for $path because the document changed while formatting.")
                                return@runWriteAction
                            }
                            document.setText(replacement)
                            // The key is still in inFlight here, so a save event raised by this
                            // call stops at the inFlight check.
                            FileDocumentManager.getInstance().saveDocument(document)
                        }
                    } finally {
                        inFlight.remove(key)
                    }
                }
            } catch (cause: Exception) {
                // Any failure, including the two errors above, is logged and shown to the user,
                // and the document stays as saved.
                LOG.warn("Canonical format-on-save failed for $path.", cause)
                ApplicationManager.getApplication().invokeLater {
                    if (!project.isDisposed) {
                        NotificationGroupManager.getInstance()
                            .getNotificationGroup("Nool Language Services")
                            .createNotification(
                                "Nool format-on-save failed",
                                cause.message ?: cause.javaClass.simpleName,
                                NotificationType.ERROR,
                            )
                            .notify(project)
                    }
                }
            } finally {
                // Releases the key on every path except a scheduled UI task, which releases it
                // itself.
                if (!replacementScheduled) inFlight.remove(key)
            }
        }
    }

    /**
     * Returns the first undisposed open project with a parsable base path related to the file, or
     * null.
     */
    private fun owningProject(file: Path): Project? {
        val target = file.toAbsolutePath().normalize()
        return ProjectManager.getInstance().openProjects.firstOrNull { project ->
            if (project.isDisposed) return@firstOrNull false
            val root = project.basePath
                ?.let { runCatching { Path.of(it).toAbsolutePath().normalize() }.getOrNull() }
                ?: return@firstOrNull false
            // Matches a file under the root, such as /work/app/a.nool under /work/app; the second
            // test matches a root at or below the file's path.
            target.startsWith(root) || root.startsWith(file)
        }
    }

    companion object {
        private val LOG = Logger.getInstance(NoolFormatOnSaveListener::class.java)
        private val AUTHORED_EXTENSIONS = setOf("cs", "nool", "nuss", "ntss")
        /**
         * Static and concurrent, so every listener instance and pooled thread sees one set of
         * files being formatted.
         */
        private val inFlight: MutableSet<String> = ConcurrentHashMap.newKeySet()
    }
}
