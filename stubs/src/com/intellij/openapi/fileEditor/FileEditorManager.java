// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.LinkedHashMap;
import java.util.Map;

/** The project's open files, each with one text editor, kept in memory; one of them is selected. */
public class FileEditorManager {
    private final Project project;
    private final Map<VirtualFile, Editor> open = new LinkedHashMap<>();
    private VirtualFile selected;

    public FileEditorManager(Project project) { this.project = project; }

    public static FileEditorManager getInstance(Project project) { return project.getService(FileEditorManager.class); }

    /** Opens (or re-selects) the file; a file without a document (e.g. a folder) is ignored. */
    public void openFile(VirtualFile file, boolean focusEditor) {
        Document document = FileDocumentManager.getInstance().getDocument(file);
        if (document == null) return;
        VirtualFile previous;
        synchronized (this) {
            open.computeIfAbsent(file, f -> EditorFactory.getInstance().createEditor(document, project));
            previous = selected;
            selected = file;
        }
        if (previous != file) {
            project.getMessageBus().syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER)
                .selectionChanged(new FileEditorManagerEvent(this, previous, file));
        }
    }

    public synchronized VirtualFile[] getOpenFiles() { return open.keySet().toArray(new VirtualFile[0]); }

    public synchronized VirtualFile[] getSelectedFiles() { return selected == null ? new VirtualFile[0] : new VirtualFile[]{selected}; }

    public synchronized Editor getSelectedTextEditor() { return selected == null ? null : open.get(selected); }
}
