// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.usageView;

import com.intellij.psi.PsiElement;

/** A usage at a range of a PSI element; offsets are relative to the element's start. */
public class UsageInfo {
    private final PsiElement element;
    private final int startOffset;
    private final int endOffset;

    public UsageInfo(PsiElement element, int startOffset, int endOffset) {
        this.element = element;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
    }

    public PsiElement getElement() { return element; }

    public int getStartOffset() { return startOffset; }

    public int getEndOffset() { return endOffset; }
}
