// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.psi.impl.source.tree;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiErrorElement;

public class PsiErrorElementImpl extends ASTWrapperPsiElement implements PsiErrorElement {
    private final String description;

    public PsiErrorElementImpl(ASTNode node, String description) {
        super(node);
        this.description = description;
    }

    @Override public String getErrorDescription() { return description; }

    @Override public String toString() { return "PsiErrorElement:" + description; }
}
