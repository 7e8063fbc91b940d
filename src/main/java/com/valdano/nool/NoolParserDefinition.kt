/*
 * Plugs the Nool language into the platform's parsing. The partition lexer produces tokens,
 * NoolParser lays them flat under a NoolTokenTypes.FILE root, and NoolPsiFile wraps the file.
 */
package com.valdano.nool

import com.intellij.extapi.psi.ASTWrapperPsiElement
import com.intellij.lang.ASTNode
import com.intellij.lang.ParserDefinition
import com.intellij.lang.PsiParser
import com.intellij.lexer.Lexer
import com.intellij.openapi.project.Project
import com.intellij.psi.FileViewProvider
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.TokenType
import com.intellij.psi.tree.IFileElementType
import com.intellij.psi.tree.TokenSet

class NoolParserDefinition : ParserDefinition {
    override fun createLexer(project: Project): Lexer = NoolTemplatePartitionLexer()
    override fun createParser(project: Project): PsiParser = NoolParser
    override fun getFileNodeType(): IFileElementType = NoolTokenTypes.FILE
    override fun getWhitespaceTokens(): TokenSet = TokenSet.create(TokenType.WHITE_SPACE)
    /**
     * With empty comment and string literal sets, only whitespace tokens get special handling from
     * the platform.
     */
    override fun getCommentTokens(): TokenSet = TokenSet.EMPTY
    override fun getStringLiteralElements(): TokenSet = TokenSet.EMPTY
    /**
     * Every node below the file is wrapped in a generic ASTWrapperPsiElement, with no
     * Nool-specific element classes.
     */
    override fun createElement(node: ASTNode): PsiElement = ASTWrapperPsiElement(node)
    override fun createFile(viewProvider: FileViewProvider): PsiFile =
        NoolPsiFile(viewProvider)
}
