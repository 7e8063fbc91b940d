/*
 * Decides for each parser error element whether it is highlighted. Any failed check returns true
 * early. False comes back only when the message matches, the base language is Nool, the PSI
 * language is UXML or XML, an enclosing attribute exists and the predicate accepts it.
 */
package com.valdano.nool

import com.intellij.codeInsight.highlighting.HighlightErrorFilter
import com.intellij.psi.PsiErrorElement
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.xml.XmlAttribute
import com.intellij.xml.parsing.XmlParserBundle

/**
 * Suppresses only the UXML/XML parser's missing '=' diagnostic on attributes that are
 * recognized as directives; every other error-element syntax check keeps participating
 * in normal highlighting.
 */
class NoolDirectiveMarkerErrorFilter(
    private val recognizesDirective: (XmlAttribute) -> Boolean = ::isResolvedDirectiveAttribute,
) : HighlightErrorFilter() {
    override fun shouldHighlightErrorElement(element: PsiErrorElement): Boolean {
        // The check compares full message text from the same bundle key, so only that exact
        // diagnostic passes on.
        if (element.errorDescription != XmlParserBundle.message("xml.parsing.expected.attribute.eq.sign")) {
            return true
        }
        val file = element.containingFile ?: return true
        if (file.viewProvider.baseLanguage != NoolLanguage) return true
        // This is the PSI tree's own language, so within a Nool view only errors from its UXML or
        // XML tree are candidates.
        if (file.language.id != "UXML" && file.language.id != "XML") return true
        val attribute = PsiTreeUtil.getParentOfType(
            element,
            XmlAttribute::class.java,
        ) ?: return true
        // The possibly costly predicate runs only after all cheaper checks pass.
        return !recognizesDirective(attribute)
    }
}
