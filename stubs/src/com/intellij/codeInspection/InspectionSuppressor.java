// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.codeInspection;

import com.intellij.psi.PsiElement;

public interface InspectionSuppressor {
    boolean isSuppressedFor(PsiElement element, String toolId);

    SuppressQuickFix[] getSuppressActions(PsiElement element, String toolId);
}
