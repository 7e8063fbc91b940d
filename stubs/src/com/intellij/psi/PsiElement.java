// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.psi;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolder;

public interface PsiElement extends UserDataHolder {
    Project getProject();
    Language getLanguage();
    PsiElement getParent();
    PsiElement[] getChildren();
    PsiElement getFirstChild();
    PsiElement getNextSibling();
    PsiFile getContainingFile();
    TextRange getTextRange();
    int getTextOffset();
    int getTextLength();
    String getText();
    ASTNode getNode();
    boolean isValid();
    PsiElement findElementAt(int offset);

    default void accept(PsiElementVisitor visitor) { visitor.visitElement(this); }
}
