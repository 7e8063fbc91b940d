// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.psi;

/** A parse error, kept in the tree where the parser reported it. */
public interface PsiErrorElement extends PsiElement {
    String getErrorDescription();
}
