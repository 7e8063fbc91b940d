// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.lang.xml;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.PsiParser;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.TokenType;
import com.intellij.psi.impl.source.xml.XmlAttributeImpl;
import com.intellij.psi.impl.source.xml.XmlAttributeValueImpl;
import com.intellij.psi.impl.source.xml.XmlFileImpl;
import com.intellij.psi.impl.source.xml.XmlTagImpl;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.xml.XmlElementType;
import com.intellij.psi.xml.XmlTokenType;

/** Parsing of the XML language: XmlLexer tokens, XmlParser tree, XML PSI. */
public class XMLParserDefinition implements ParserDefinition {
    @Override public Lexer createLexer(Project project) { return new XmlLexer(); }
    @Override public PsiParser createParser(Project project) { return new XmlParser(); }
    @Override public IFileElementType getFileNodeType() { return XmlElementType.XML_FILE; }
    @Override public TokenSet getWhitespaceTokens() { return TokenSet.create(TokenType.WHITE_SPACE); }
    /**
     * This set holds the XML_COMMENT element type rather than comment tokens. The platform's XML
     * definition lists XmlTokenType comment tokens here.
     */
    @Override public TokenSet getCommentTokens() { return TokenSet.create(XmlElementType.XML_COMMENT); }
    @Override public TokenSet getStringLiteralElements() { return TokenSet.create(XmlTokenType.XML_ATTRIBUTE_VALUE_TOKEN); }

    @Override public PsiElement createElement(ASTNode node) {
        IElementType type = node.getElementType();
        if (type == XmlElementType.XML_TAG) return new XmlTagImpl(node);
        if (type == XmlElementType.XML_ATTRIBUTE) return new XmlAttributeImpl(node);
        if (type == XmlElementType.XML_ATTRIBUTE_VALUE) return new XmlAttributeValueImpl(node);
        return new ASTWrapperPsiElement(node);
    }

    @Override public PsiFile createFile(FileViewProvider viewProvider) { return new XmlFileImpl(viewProvider); }
}
