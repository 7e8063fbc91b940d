// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.model.psi;

import com.intellij.model.Symbol;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;

/** A symbol declared in a range of a PSI element. */
public interface PsiSymbolDeclaration {
    PsiElement getDeclaringElement();

    /** The range of the declaration, relative to the start of the declaring element. */
    TextRange getRangeInDeclaringElement();

    Symbol getSymbol();
}
