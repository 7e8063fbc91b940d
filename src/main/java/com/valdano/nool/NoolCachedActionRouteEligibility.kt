/*
 * Lambda-implementable lookup of a cached semantic route for an element and operation.
 */
package com.valdano.nool

import com.intellij.psi.PsiElement

fun interface NoolCachedActionRouteEligibility {
    fun lookup(element: PsiElement, operation: String): NoolCachedSemanticRoute
}
