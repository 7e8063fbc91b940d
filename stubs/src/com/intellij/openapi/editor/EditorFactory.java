// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.event.EditorEventMulticaster;
import com.intellij.openapi.editor.impl.EditorImpl;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Creates editors and keeps the list of live ones. */
public class EditorFactory {
    private static final EditorFactory INSTANCE = new EditorFactory();

    private final EditorEventMulticaster multicaster = new EditorEventMulticaster();
    private final List<Editor> editors = new CopyOnWriteArrayList<>();

    public static EditorFactory getInstance() { return INSTANCE; }

    public EditorEventMulticaster getEventMulticaster() { return multicaster; }

    public Editor createEditor(Document document, Project project) {
        // No EditorFactoryListener hears of the new editor here, unlike the platform, which
        // announces each editor it creates and releases.
        Editor editor = new EditorImpl(document, project, FileDocumentManager.getInstance().getFile(document));
        editors.add(editor);
        return editor;
    }

    public void releaseEditor(Editor editor) {
        editors.remove(editor);
        if (editor instanceof EditorImpl) ((EditorImpl) editor).release();
    }

    public Editor[] getEditors(Document document) {
        return editors.stream().filter(e -> e.getDocument() == document).toArray(Editor[]::new);
    }

    public Editor[] getEditors(Document document, Project project) {
        return editors.stream().filter(e -> e.getDocument() == document && e.getProject() == project).toArray(Editor[]::new);
    }
}
