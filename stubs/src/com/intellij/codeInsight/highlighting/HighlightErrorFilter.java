// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.codeInsight.highlighting;

import com.intellij.psi.PsiErrorElement;

/** Decides whether a parser error element gets highlighted. */
public abstract class HighlightErrorFilter {
    public abstract boolean shouldHighlightErrorElement(PsiErrorElement element);
}
