// Stand-in for the IntelliJ Platform LSP API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.platform.lsp.api.customization

import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile

interface LspRenameCustomizer

open class LspRenameSupport : LspRenameCustomizer {
    open fun shouldRunRename(psiFile: PsiFile): Boolean = true

    open fun getRenameableRangeAtOffset(document: Document, offset: Int): TextRange? = null
}
