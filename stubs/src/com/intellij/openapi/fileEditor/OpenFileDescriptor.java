// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.Navigatable;

/** A zero-based line and column in a file; navigating opens the file and moves the caret there. */
public class OpenFileDescriptor implements Navigatable {
    private final Project project;
    private final VirtualFile file;
    private final int line;
    private final int column;

    public OpenFileDescriptor(Project project, VirtualFile file, int line, int column) {
        this.project = project;
        this.file = file;
        this.line = line;
        this.column = column;
    }

    @Override public void navigate(boolean requestFocus) {
        FileEditorManager manager = FileEditorManager.getInstance(project);
        manager.openFile(file, requestFocus);
        Editor editor = manager.getSelectedTextEditor();
        if (editor == null || editor.getVirtualFile() != file) return;
        Document document = editor.getDocument();
        int targetLine = Math.max(0, Math.min(line, document.getLineCount() - 1));
        int start = document.getLineStartOffset(targetLine);
        editor.getCaretModel().moveToOffset(Math.min(start + Math.max(column, 0), document.getLineEndOffset(targetLine)));
    }
}
