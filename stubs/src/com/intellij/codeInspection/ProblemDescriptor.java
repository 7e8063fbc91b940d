// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.codeInspection;

import com.intellij.psi.PsiElement;

/** One problem reported on an element. */
public final class ProblemDescriptor {
    private final PsiElement element;
    private final String descriptionTemplate;

    public ProblemDescriptor(PsiElement element, String descriptionTemplate) {
        this.element = element;
        this.descriptionTemplate = descriptionTemplate;
    }

    public PsiElement getPsiElement() { return element; }

    public String getDescriptionTemplate() { return descriptionTemplate; }

    @Override public String toString() { return descriptionTemplate; }
}
