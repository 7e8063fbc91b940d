/*
 * Stops a native rename template that is in progress from clashing with an external change to a
 * supported file on disk. Saves are vetoed while such a template is live or while a document's
 * pending-revision flag is set. For content changes that did not come from saving, the async
 * listener sets that flag and cancels the rename before the change. Afterwards it reloads
 * documents whose text still matched the old disk text. A completed reload clears the flag.
 */
package com.valdano.nool

import com.intellij.codeInsight.hint.HintManager
import com.intellij.codeInsight.template.impl.TemplateManagerImpl
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileDocumentManagerListener
import com.intellij.openapi.fileEditor.FileDocumentSynchronizationVetoer
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.AsyncFileListener
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent

class NoolRenameReloadGuard : FileDocumentSynchronizationVetoer(),
    FileDocumentManagerListener,
    AsyncFileListener {
    /**
     * Saving is refused while the flag is set or while any editor's template holds the native
     * rename variable. Documents with no file, or files of other kinds, always save.
     */
    override fun maySaveDocument(document: Document, isSaveExplicit: Boolean): Boolean {
        val file = FileDocumentManager.getInstance().getFile(document) ?: return true
        if (!NoolFileKinds.isSupported(file)) return true
        if (document.getUserData(EXTERNAL_REVISION_PENDING) == true) return false
        return EditorFactory.getInstance().getEditors(document).none { editor ->
            TemplateManagerImpl.getTemplateState(editor)?.getVariableValue(NATIVE_RENAME_VARIABLE) != null
        }
    }

    /**
     * Only content changes not caused by saving, on supported files, count. Each file is kept
     * once, and no applier is returned when none remain.
     */
    override fun prepareChange(events: List<VFileEvent>): AsyncFileListener.ChangeApplier? {
        val files = events.filterIsInstance<VFileContentChangeEvent>()
            .filter { !it.isFromSave && NoolFileKinds.isSupported(it.file) }
            .map(VFileContentChangeEvent::getFile)
            .distinct()
        if (files.isEmpty()) return null
        return object : AsyncFileListener.ChangeApplier {
            // Documents whose text still matched the old disk revision, with their stamp at that moment.
            private val reloadable = mutableListOf<Pair<Document, Long>>()

            override fun beforeVfsChange() {
                val manager = FileDocumentManager.getInstance()
                files.forEach { file ->
                    val document = manager.getCachedDocument(file) ?: return@forEach
                    val native = EditorFactory.getInstance().getEditors(document).any { editor ->
                        TemplateManagerImpl.getTemplateState(editor)?.getVariableValue(NATIVE_RENAME_VARIABLE) != null
                    }
                    if (!native) return@forEach
                    // The old disk text is read before the change lands, with line separators
                    // normalized to match the document. A read failure gives null, so the document
                    // is never queued.
                    val previousSavedText = runCatching {
                        StringUtil.convertLineSeparators(VfsUtilCore.loadText(file))
                    }.getOrNull()
                    // Setting the flag first also makes maySaveDocument refuse saves until a
                    // reload clears it.
                    document.putUserData(EXTERNAL_REVISION_PENDING, true)
                    cancelNativeRename(document)
                    // The stamp is read after cancelling, because ending the template may itself
                    // edit the document.
                    if (previousSavedText != null && document.text == previousSavedText) {
                        reloadable += document to document.modificationStamp
                    }
                }
            }

            /**
             * A document is reloaded only if nothing edited it since it was queued and the flag is
             * still set. The reload then reaches fileContentReloaded, which clears the flag.
             */
            override fun afterVfsChange() {
                reloadable.forEach { (document, stamp) ->
                    if (
                        document.modificationStamp == stamp &&
                        document.getUserData(EXTERNAL_REVISION_PENDING) == true
                    ) FileDocumentManager.getInstance().reloadFromDisk(document)
                }
            }
        }
    }

    override fun fileContentReloaded(file: VirtualFile, document: Document) {
        document.putUserData(EXTERNAL_REVISION_PENDING, null)
    }

    /**
     * Ends any live native rename before the platform replaces the document's text.
     */
    override fun beforeFileContentReload(file: VirtualFile, document: Document) {
        if (!NoolFileKinds.isSupported(file)) return
        cancelNativeRename(document)
    }

    /**
     * Each rename template is ended inside a write command. A hint is shown later, only if the
     * editor is still open and showing. Its wording depends on the flag's value when the hint
     * runs.
     */
    private fun cancelNativeRename(document: Document) {
        EditorFactory.getInstance().getEditors(document).forEach { editor ->
            val state = TemplateManagerImpl.getTemplateState(editor) ?: return@forEach
            if (state.getVariableValue(NATIVE_RENAME_VARIABLE) == null) return@forEach
            WriteCommandAction.runWriteCommandAction(editor.project) { state.gotoEnd(true) }
            ApplicationManager.getApplication().invokeLater {
                if (editor.isDisposed || editor.project?.isDisposed != false || !editor.component.isShowing) return@invokeLater
                val resolution = if (document.getUserData(EXTERNAL_REVISION_PENDING) == true) {
                    "Unsaved edits were kept in memory; reload or merge the disk revision before saving."
                } else {
                    "No rename edits were applied; retry on the new revision."
                }
                HintManager.getInstance().showErrorHint(
                    editor,
                    "Nool rename cancelled: the document changed on disk. $resolution",
                )
            }
        }
    }

    companion object {
        /**
         * A template variable by this name marks a native rename in progress.
         */
        const val NATIVE_RENAME_VARIABLE = "LSP_RENAME_PRIMARY"
        private val EXTERNAL_REVISION_PENDING =
            Key.create<Boolean>("nool.native.rename.external.revision.pending")
    }
}
