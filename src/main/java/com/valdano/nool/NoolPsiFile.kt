/*
 * PSI root for Nool-language files, which reports NoolFileType as its file type.
 */
package com.valdano.nool

import com.intellij.extapi.psi.PsiFileBase
import com.intellij.psi.FileViewProvider

internal class NoolPsiFile(viewProvider: FileViewProvider) :
    PsiFileBase(viewProvider, NoolLanguage) {
    override fun getFileType(): NoolFileType = NoolFileType.INSTANCE

    /**
     * Fixed label for this file node.
     */
    override fun toString(): String = "Nool file"
}
