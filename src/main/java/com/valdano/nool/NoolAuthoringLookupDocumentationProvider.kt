/*
 * Supplies documentation for a selected lookup entry. Only entries that are, or can be viewed as,
 * NoolAuthoringLookupElement get a target. Any other entry, or one without metadata, yields null.
 */
package com.valdano.nool

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.platform.backend.documentation.DocumentationTarget
import com.intellij.platform.backend.documentation.LookupElementDocumentationTargetProvider
import com.intellij.psi.PsiFile

class NoolAuthoringLookupDocumentationProvider : LookupElementDocumentationTargetProvider {
    override fun documentationTarget(
        file: PsiFile,
        lookupElement: LookupElement,
        offset: Int
    ): DocumentationTarget? = lookupElement.`as`(NoolAuthoringLookupElement::class.java)
        ?.metadata
        ?.let(::NoolAuthoringDocumentationTarget)
}
