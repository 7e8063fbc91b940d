// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.model.psi;

import com.intellij.psi.PsiElement;

import java.util.Collection;

/** Supplies the symbol declarations at an offset of an element (psi.declarationProvider). */
public interface PsiSymbolDeclarationProvider {
    Collection<? extends PsiSymbolDeclaration> getDeclarations(PsiElement element, int offsetInElement);
}
