// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.psi;

public abstract class PsiElementVisitor {
    public void visitElement(PsiElement element) { }
}
