// Stand-in for Rider's C# frontend (Rider not available here): the plain PSI of C# files, one leaf per CSharpLexer
// token under the file, each string literal a CSharpStringLiteralExpression; no C# syntax tree is built.
package com.jetbrains.rider.languages.fileTypes.csharp;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.extapi.psi.PsiFileBase;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.rider.languages.fileTypes.csharp.psi.CSharpStringLiteralExpression;

/** Parsing of Rider's C# language as the stand-in host knows it: tokens, with string literals wrapped as expressions. */
public final class CSharpParserDefinition implements ParserDefinition {
    private static final IFileElementType FILE = new IFileElementType("C#_FILE", CSharpLanguage.INSTANCE);
    private static final IElementType STRING_LITERAL_EXPRESSION = new IElementType("STRING_LITERAL_EXPRESSION", CSharpLanguage.INSTANCE);

    @Override public Lexer createLexer(Project project) { return new CSharpLexer(); }
    @Override public IFileElementType getFileNodeType() { return FILE; }
    @Override public TokenSet getWhitespaceTokens() { return TokenSet.create(TokenType.WHITE_SPACE); }
    @Override public TokenSet getCommentTokens() { return TokenSet.create(CSharpLexer.COMMENT); }
    @Override public TokenSet getStringLiteralElements() { return TokenSet.create(CSharpLexer.STRING_LITERAL); }

    @Override public PsiParser createParser(Project project) {
        return (root, builder) -> {
            PsiBuilder.Marker file = builder.mark();
            while (!builder.eof()) {
                PsiBuilder.Marker literal = builder.getTokenType() == CSharpLexer.STRING_LITERAL ? builder.mark() : null;
                builder.advanceLexer();
                if (literal != null) literal.done(STRING_LITERAL_EXPRESSION);
            }
            file.done(root);
            return builder.getTreeBuilt();
        };
    }

    @Override public PsiElement createElement(ASTNode node) {
        return node.getElementType() == STRING_LITERAL_EXPRESSION ? new StringLiteral(node) : new ASTWrapperPsiElement(node);
    }

    @Override public PsiFile createFile(FileViewProvider viewProvider) {
        return new PsiFileBase(viewProvider, CSharpLanguage.INSTANCE) {
            @Override public FileType getFileType() { return CSharpFileType.INSTANCE; }
        };
    }

    /** A string literal: its content lies between the quote after any @ / $ prefix and the closing quote, if any. */
    private static final class StringLiteral extends ASTWrapperPsiElement implements CSharpStringLiteralExpression {
        private StringLiteral(ASTNode node) { super(node); }

        @Override public TextRange getContentRange() {
            String text = getText();
            int open = text.indexOf('"') + 1;
            int close = text.length() > open && text.endsWith("\"") ? text.length() - 1 : text.length();
            return new TextRange(open, close).shiftRight(getTextRange().getStartOffset());
        }
    }
}
