// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.find.findUsages;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.usages.UsageTarget;

/** A PSI element as a usage target. */
public class PsiElement2UsageTargetAdapter implements UsageTarget {
    private final PsiElement element;

    public PsiElement2UsageTargetAdapter(PsiElement element, boolean highlightUsages) { this.element = element; }

    public Project getProject() { return element.getProject(); }

    /** The file name for a file, the element's text otherwise. */
    public String getPresentableText() { return element instanceof PsiFile ? ((PsiFile) element).getName() : element.getText(); }

    /** A plain PSI element has no usage search here; subclasses supply one. */
    @Override public void findUsages() {
        throw new UnsupportedOperationException("No usage search for " + element);
    }
}
