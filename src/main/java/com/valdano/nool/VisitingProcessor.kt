/*
 * Turns a PSI element visitor into a processor: each element given to execute is visited, and
 * returning true lets processing continue.
 */
package com.valdano.nool

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.search.PsiElementProcessor

internal class VisitingProcessor(private val visitor: PsiElementVisitor) :
    PsiElementProcessor<PsiElement> {
    override fun execute(element: PsiElement): Boolean {
        element.accept(visitor)
        return true
    }
}
