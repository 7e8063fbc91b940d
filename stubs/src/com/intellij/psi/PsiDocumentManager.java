// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.psi;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;

/** Trees are rebuilt from the document text when it changes, so a commit has nothing left to do. */
public class PsiDocumentManager {
    private final Project project;

    public PsiDocumentManager(Project project) { this.project = project; }

    public static PsiDocumentManager getInstance(Project project) { return project.getService(PsiDocumentManager.class); }

    public PsiFile getPsiFile(Document document) {
        return PsiManager.getInstance(project).findFile(FileDocumentManager.getInstance().getFile(document));
    }

    public void commitDocument(Document document) { }
}
