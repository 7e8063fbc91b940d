/*
 * Makes each style language's PSI file report the file type handed in by the parser definition and
 * label itself with that type's name.
 */
package com.valdano.nool

import com.intellij.extapi.psi.PsiFileBase
import com.intellij.lang.Language
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.psi.FileViewProvider

internal class NoolStylePsiFile(
    viewProvider: FileViewProvider, language: Language, private val styleFileType: LanguageFileType)
    : PsiFileBase(viewProvider, language) {
    override fun getFileType(): LanguageFileType {
        return styleFileType
    }
    override fun toString(): String {
        // A type named Foo gives "Foo file".
        return "${styleFileType.name} file"
    }
}
