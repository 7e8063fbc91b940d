// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.openapi.editor.highlighter;

import com.intellij.lexer.Lexer;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import com.intellij.psi.tree.IElementType;

/** Lexes the document with the syntax highlighter's lexer (no lexer: no tokens) each time an iterator is made. */
public class EditorHighlighter {
    private final SyntaxHighlighter highlighter;
    private final Document document;

    public EditorHighlighter(SyntaxHighlighter highlighter, Document document) {
        this.highlighter = highlighter;
        this.document = document;
    }

    /** An iterator positioned at the token that contains the offset. */
    public HighlighterIterator createIterator(int offset) {
        Lexer lexer = highlighter == null ? null : highlighter.getHighlightingLexer();
        if (lexer != null) {
            CharSequence text = document.getCharsSequence();
            lexer.start(text, 0, text.length(), 0);
            while (lexer.getTokenType() != null && lexer.getTokenEnd() <= offset) lexer.advance();
        }
        IElementType token = lexer == null ? null : lexer.getTokenType();
        return new HighlighterIterator() {
            @Override public IElementType getTokenType() { return token; }
            @Override public boolean atEnd() { return token == null; }
        };
    }
}
