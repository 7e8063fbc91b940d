// Stand-in for Rider's C# frontend (Rider not available here): a small lexer of C# text into string and character
// literals, identifiers, comments, whitespace and single other characters. It feeds the plain PSI of
// CSharpParserDefinition and the editor highlighter of C# files; nothing of Rider's C# engine is rebuilt beyond that.
package com.jetbrains.rider.languages.fileTypes.csharp;

import com.intellij.lexer.LexerBase;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;

/** Lexes one token at a time; a string runs to its closing quote, else to the line end (a verbatim one, with its "", spans lines). */
public final class CSharpLexer extends LexerBase {
    public static final IElementType STRING_LITERAL = new Token("STRING_LITERAL");
    public static final IElementType CHARACTER_LITERAL = new Token("CHARACTER_LITERAL");
    public static final IElementType IDENTIFIER = new Token("IDENTIFIER");
    public static final IElementType COMMENT = new Token("COMMENT");
    public static final IElementType OTHER = new Token("OTHER");

    /** The editor highlighter of C# files: these tokens, with no colours of their own. */
    public static final SyntaxHighlighter HIGHLIGHTER = new SyntaxHighlighter() {
        @Override public CSharpLexer getHighlightingLexer() { return new CSharpLexer(); }
        @Override public TextAttributesKey[] getTokenHighlights(IElementType tokenType) { return new TextAttributesKey[0]; }
    };

    private CharSequence buffer = "";
    private int end;
    private int start;
    private int tokenEnd;
    private IElementType type;

    /** A token of Rider's C# language; its class lies in Rider's C# package, as the plug-in's completion checks. */
    private static final class Token extends IElementType {
        private Token(String name) { super(name, CSharpLanguage.INSTANCE); }
    }

    @Override public void start(CharSequence buffer, int startOffset, int endOffset, int initialState) {
        this.buffer = buffer;
        this.end = endOffset;
        this.tokenEnd = startOffset;
        advance();
    }

    @Override public int getState() { return 0; }
    @Override public IElementType getTokenType() { return type; }
    @Override public int getTokenStart() { return start; }
    @Override public int getTokenEnd() { return tokenEnd; }
    @Override public CharSequence getBufferSequence() { return buffer; }
    @Override public int getBufferEnd() { return end; }

    @Override public void advance() {
        start = tokenEnd;
        type = start < end ? OTHER : null;
        if (type == null) return;
        char c = buffer.charAt(start);
        int quote = start;
        while (quote < end && (buffer.charAt(quote) == '@' || buffer.charAt(quote) == '$')) quote++;
        tokenEnd = start + 1;
        if (Character.isWhitespace(c)) {
            while (tokenEnd < end && Character.isWhitespace(buffer.charAt(tokenEnd))) tokenEnd++;
            type = TokenType.WHITE_SPACE;
        } else if (at(start, "//") || at(start, "/*")) {
            int stop = at(start, "//") ? find("\n", start) : find("*/", start + 2) + 2;
            tokenEnd = Math.min(stop, end);
            type = COMMENT;
        } else if (c == '\'') {
            tokenEnd = literalEnd(start + 1, '\'', false);
            type = CHARACTER_LITERAL;
        } else if (at(quote, "\"")) {
            tokenEnd = literalEnd(quote + 1, '"', buffer.subSequence(start, quote).toString().contains("@"));
            type = STRING_LITERAL;
        } else if (Character.isLetter(c) || c == '_') {
            while (tokenEnd < end && (Character.isLetterOrDigit(buffer.charAt(tokenEnd)) || buffer.charAt(tokenEnd) == '_')) tokenEnd++;
            type = IDENTIFIER;
        }
    }

    /** The end of a literal whose text starts at [from]: past its closing quote, else at the line end (a verbatim one spans lines). */
    private int literalEnd(int from, char close, boolean verbatim) {
        int i = from;
        while (i < end && (verbatim || buffer.charAt(i) != '\n')) {
            char c = buffer.charAt(i);
            if (c == close && !(verbatim && at(i + 1, "\""))) return i + 1;
            i += c == '\\' && !verbatim || c == close ? 2 : 1;
        }
        return Math.min(i, end);
    }

    private boolean at(int i, String s) {
        return i + s.length() <= end && buffer.subSequence(i, i + s.length()).toString().equals(s);
    }

    /** Where [s] next starts from [from], or the end. */
    private int find(String s, int from) {
        int i = from;
        while (i < end && !at(i, s)) i++;
        return i;
    }
}
