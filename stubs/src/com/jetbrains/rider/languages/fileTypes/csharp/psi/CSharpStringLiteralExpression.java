// Stand-in for the Rider API (host IDE not available here): only the members the Nool plug-in calls.
package com.jetbrains.rider.languages.fileTypes.csharp.psi;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;

/** A C# string literal in Rider's frontend PSI. */
public interface CSharpStringLiteralExpression extends PsiElement {
    /** The range of the literal's text between its quotes, in the file. */
    TextRange getContentRange();
}
