// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.lang.findUsages;

import com.intellij.psi.PsiElement;

public interface FindUsagesProvider {
    boolean canFindUsagesFor(PsiElement element);
    String getHelpId(PsiElement element);
    String getType(PsiElement element);
    String getDescriptiveName(PsiElement element);
    String getNodeText(PsiElement element, boolean useFullName);
}
