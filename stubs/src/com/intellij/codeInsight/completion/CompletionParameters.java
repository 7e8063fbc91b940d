// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.codeInsight.completion;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiFile;

public final class CompletionParameters {
    private final PsiFile originalFile;
    private final Editor editor;
    private final int offset;

    public CompletionParameters(PsiFile originalFile, Editor editor, int offset) {
        this.originalFile = originalFile;
        this.editor = editor;
        this.offset = offset;
    }

    public PsiFile getOriginalFile() {
        return originalFile;
    }

    public Editor getEditor() {
        return editor;
    }

    public int getOffset() {
        return offset;
    }
}
