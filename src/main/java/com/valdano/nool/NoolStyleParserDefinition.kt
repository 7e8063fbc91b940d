/*
 * Provides a shared parser definition for languages whose files are kept as flat, unparsed text.
 * The lexer cuts text into raw-token runs, the parser is the single NoolStyleFlatParser object,
 * and every node is wrapped in a generic PSI element. Subclasses supply the language, file type,
 * root element type and raw token through the constructor.
 */
package com.valdano.nool

import com.intellij.extapi.psi.ASTWrapperPsiElement
import com.intellij.lang.ASTNode
import com.intellij.lang.Language
import com.intellij.lang.ParserDefinition
import com.intellij.lang.PsiParser
import com.intellij.lexer.Lexer
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.project.Project
import com.intellij.psi.FileViewProvider
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.tree.IElementType
import com.intellij.psi.tree.IFileElementType
import com.intellij.psi.tree.TokenSet

abstract class NoolStyleParserDefinition(
    private val language: Language,
    private val fileType: LanguageFileType,
    private val rootElementType: IFileElementType,
    private val rawToken: IElementType)
    : ParserDefinition {
    override fun createLexer(project: Project): Lexer = NoolStyleRawLexer(rawToken)
    /**
     * NoolStyleFlatParser is a Kotlin object, so this one instance is returned to every caller and
     * shared across all parses.
     */
    override fun createParser(project: Project): PsiParser = NoolStyleFlatParser
    override fun getFileNodeType(): IFileElementType = rootElementType
    /**
     * Nothing is reported as whitespace, comment or string literal, so every raw token stays in
     * the tree.
     */
    override fun getWhitespaceTokens(): TokenSet = TokenSet.EMPTY
    override fun getCommentTokens(): TokenSet = TokenSet.EMPTY
    override fun getStringLiteralElements(): TokenSet = TokenSet.EMPTY
    override fun createElement(node: ASTNode): PsiElement = ASTWrapperPsiElement(node)
    override fun createFile(viewProvider: FileViewProvider): PsiFile = NoolStylePsiFile(viewProvider, language, fileType)
}
