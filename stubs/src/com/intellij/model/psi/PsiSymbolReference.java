// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.model.psi;

import com.intellij.model.Symbol;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;

/** A reference from a range of a PSI element to the symbols it resolves to. */
public interface PsiSymbolReference {
    PsiElement getElement();

    /** The range of the reference, relative to the start of the element. */
    TextRange getRangeInElement();

    java.util.Collection<? extends Symbol> resolveReference();
}
