// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.psi.search;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

public final class PsiSearchScopeUtil {
    private PsiSearchScopeUtil() { }

    public static boolean isInScope(SearchScope scope, PsiElement element) {
        PsiFile file = element instanceof PsiFile ? (PsiFile) element : element.getContainingFile();
        return file != null && scope.contains(file.getViewProvider().getVirtualFile());
    }
}
