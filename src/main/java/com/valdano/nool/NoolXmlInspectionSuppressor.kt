/*
 * Suppresses the XmlUnboundNsPrefix inspection on tags and attributes with the "ui" prefix in
 * files whose base language is NoolLanguage.
 */
package com.valdano.nool

import com.intellij.codeInspection.InspectionSuppressor
import com.intellij.codeInspection.SuppressQuickFix
import com.intellij.psi.PsiElement
import com.intellij.psi.xml.XmlAttribute
import com.intellij.psi.xml.XmlTag

class NoolXmlInspectionSuppressor : InspectionSuppressor {
    override fun isSuppressedFor(element: PsiElement, toolId: String): Boolean {
        // Any other inspection, language or element kind is left unsuppressed.
        if (toolId != unboundNamespaceInspection) return false
        val baseLanguage = element.containingFile?.viewProvider?.baseLanguage
        if (baseLanguage != NoolLanguage) return false
        val prefix = when (element) {
            is XmlTag -> element.namespacePrefix
            is XmlAttribute -> element.namespacePrefix
            else -> return false
        }
        return prefix == builtInUiPrefix
    }

    /**
     * Returning an empty array offers the user no quick fix for suppressing an inspection.
     */
    override fun getSuppressActions(element: PsiElement?, toolId: String): Array<SuppressQuickFix> = emptyArray()

    companion object {
        private const val unboundNamespaceInspection = "XmlUnboundNsPrefix"
        private const val builtInUiPrefix = "ui"
    }
}
