// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.psi;

import com.intellij.openapi.fileTypes.FileType;

public interface PsiFile extends PsiFileSystemItem {
    FileViewProvider getViewProvider();
    FileType getFileType();

    default PsiFile getOriginalFile() { return this; }
}
