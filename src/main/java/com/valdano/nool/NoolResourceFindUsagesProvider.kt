package com.valdano.nool

import com.intellij.lang.findUsages.FindUsagesProvider
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

/**
 * Labels find-usages targets for elements whose file passes authoredFile, which is the only check
 * canFindUsagesFor makes. A whole file is shown as a Nool resource, named by its file name or its
 * full path. Any other element is a Nool symbol, named by its own text.
 */
class NoolResourceFindUsagesProvider : FindUsagesProvider {
    override fun canFindUsagesFor(element: PsiElement): Boolean = authoredFile(element) != null

    override fun getHelpId(element: PsiElement): String? = null

    override fun getType(element: PsiElement): String = if (element is PsiFile) "Nool resource" else "Nool symbol"

    override fun getDescriptiveName(element: PsiElement): String =
        (element as? PsiFile)?.name ?: element.text

    override fun getNodeText(element: PsiElement, useFullName: Boolean): String =
        if (element is PsiFile) {
            // A file without a virtual file gets an empty node label.
            element.virtualFile?.let { file -> if (useFullName) file.path else file.name } ?: ""
        } else {
            element.text
        }
}
