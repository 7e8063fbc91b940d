/*
 * Chooses template mode unless the extension is exactly "nuss" or "ntss", compared
 * case-sensitively, so a null file or extension also counts as template.
 */
package com.valdano.nool

import com.intellij.openapi.fileTypes.SyntaxHighlighter
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class NoolSyntaxHighlighterFactory : SyntaxHighlighterFactory() {
  override fun getSyntaxHighlighter(project: Project?, virtualFile: VirtualFile?): SyntaxHighlighter {
    val extension = virtualFile?.extension
    return NoolSyntaxHighlighter(extension != "nuss" && extension != "ntss")
  }
}
