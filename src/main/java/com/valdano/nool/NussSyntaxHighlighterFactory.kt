/*
 * Highlights NUSS files with the SCSS plugin's highlighter. A new instance is created on every
 * call, and the project and file, either of which may be null, are ignored.
 */
package com.valdano.nool

import com.intellij.openapi.fileTypes.SyntaxHighlighter
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.plugins.scss.highlighting.SCSSSyntaxHighlighter

class NussSyntaxHighlighterFactory : SyntaxHighlighterFactory() {
    override fun getSyntaxHighlighter(project: Project?, virtualFile: VirtualFile?): SyntaxHighlighter = SCSSSyntaxHighlighter()
}
