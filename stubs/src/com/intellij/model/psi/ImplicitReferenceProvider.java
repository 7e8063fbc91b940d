// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.model.psi;

import com.intellij.psi.PsiElement;

/** Supplies a reference at an offset of an element that has no reference of its own (psi.implicitReferenceProvider). */
public interface ImplicitReferenceProvider {
    /** The reference at the offset, or null. */
    PsiSymbolReference getImplicitReference(PsiElement element, int offsetInElement);
}
