/*
 * Tells whether a PSI element is a C# string literal expression or lies inside one. Because strict
 * is false, the element itself counts.
 */
package com.valdano.nool

import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiTreeUtil
import com.jetbrains.rider.languages.fileTypes.csharp.psi.CSharpStringLiteralExpression

internal object NoolCSharpReferenceRouting {
    fun isLiteral(element: PsiElement): Boolean =
        PsiTreeUtil.getParentOfType(element, CSharpStringLiteralExpression::class.java, false) != null
}
