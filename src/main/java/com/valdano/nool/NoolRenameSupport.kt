/*
 * Limits language-server rename to files in the NoolLanguage, NussLanguage or NtssLanguage
 * languages, and returns null as the renameable range at every offset.
 */
package com.valdano.nool

import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import com.intellij.platform.lsp.api.customization.LspRenameSupport
import com.intellij.psi.PsiFile

class NoolRenameSupport : LspRenameSupport() {
    override fun shouldRunRename(psiFile: PsiFile): Boolean {
        return psiFile.language == NoolLanguage || psiFile.language == NussLanguage || psiFile.language == NtssLanguage
    }

    override fun getRenameableRangeAtOffset(document: Document, offset: Int): TextRange? = null
}
