// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.lang.xml;

import com.intellij.lexer.LexerBase;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.xml.XmlTokenType;

import java.util.ArrayList;
import java.util.List;

/** Splits XML text into tokens; the whole range is tokenized when the lexer starts. */
public final class XmlLexer extends LexerBase {
    private CharSequence buffer = "";
    private int end;
    private final List<IElementType> types = new ArrayList<>();
    private final List<int[]> ranges = new ArrayList<>();
    private int index;

    @Override public void start(CharSequence buffer, int startOffset, int endOffset, int initialState) {
        this.buffer = buffer;
        this.end = endOffset;
        types.clear();
        ranges.clear();
        index = 0;
        tokenize(startOffset);
    }

    /**
     * Always 0, and start ignores the initial state it is given, because the whole range is
     * tokenized at once; the IntelliJ Platform XmlLexer reports and resumes from real lexer
     * states, which incremental relexing depends on.
     */
    @Override public int getState() { return 0; }
    @Override public IElementType getTokenType() { return index < types.size() ? types.get(index) : null; }
    @Override public int getTokenStart() { return index < ranges.size() ? ranges.get(index)[0] : end; }
    @Override public int getTokenEnd() { return index < ranges.size() ? ranges.get(index)[1] : end; }
    @Override public CharSequence getBufferSequence() { return buffer; }
    @Override public int getBufferEnd() { return end; }
    @Override public void advance() { if (index < types.size()) index++; }

    private void add(IElementType type, int from, int to) {
        if (to > from) { types.add(type); ranges.add(new int[]{from, to}); }
    }

    private boolean at(int i, String s) {
        if (i + s.length() > end) return false;
        for (int k = 0; k < s.length(); k++) if (buffer.charAt(i + k) != s.charAt(k)) return false;
        return true;
    }

    private int indexOf(int from, String s) {
        for (int i = from; i + s.length() <= end; i++) if (at(i, s)) return i;
        return -1;
    }

    private static boolean isNameChar(char c) {
        return !Character.isWhitespace(c) && "=<>/\"'".indexOf(c) < 0;
    }

    private void tokenize(int i) {
        while (i < end) {
            char c = buffer.charAt(i);
            if (at(i, "<!--")) {
                add(XmlTokenType.XML_COMMENT_START, i, i + 4);
                int close = indexOf(i + 4, "-->");
                int bodyEnd = close < 0 ? end : close;
                add(XmlTokenType.XML_COMMENT_CHARACTERS, i + 4, bodyEnd);
                if (close >= 0) add(XmlTokenType.XML_COMMENT_END, close, close + 3);
                i = close < 0 ? end : close + 3;
            } else if (at(i, "<?") || at(i, "<!")) {
                int close = indexOf(i + 2, at(i, "<?") ? "?>" : ">");
                int stop = close < 0 ? end : close + (at(i, "<?") ? 2 : 1);
                add(XmlTokenType.XML_PI, i, stop);
                i = stop;
            } else if (at(i, "</")) {
                add(XmlTokenType.XML_END_TAG_START, i, i + 2);
                i = tag(i + 2);
            } else if (c == '<' && i + 1 < end && isNameChar(buffer.charAt(i + 1))) {
                add(XmlTokenType.XML_START_TAG_START, i, i + 1);
                i = tag(i + 1);
            } else if (Character.isWhitespace(c)) {
                int j = i;
                while (j < end && Character.isWhitespace(buffer.charAt(j))) j++;
                add(TokenType.WHITE_SPACE, i, j);
                i = j;
            } else {
                // Text is cut only at whitespace and "<", so entity references such as "&amp;"
                // stay inside XML_DATA_CHARACTERS; the platform lexer gives entity references
                // their own token types.
                int j = i + 1;
                while (j < end && buffer.charAt(j) != '<' && !Character.isWhitespace(buffer.charAt(j))) j++;
                add(XmlTokenType.XML_DATA_CHARACTERS, i, j);
                i = j;
            }
        }
    }

    /** Lexes the inside of a start or end tag from i; returns the offset after it. */
    private int tag(int i) {
        while (i < end) {
            char c = buffer.charAt(i);
            if (Character.isWhitespace(c)) {
                int j = i;
                while (j < end && Character.isWhitespace(buffer.charAt(j))) j++;
                add(TokenType.WHITE_SPACE, i, j);
                i = j;
            } else if (c == '>') {
                add(XmlTokenType.XML_TAG_END, i, i + 1);
                return i + 1;
            } else if (at(i, "/>")) {
                add(XmlTokenType.XML_EMPTY_ELEMENT_END, i, i + 2);
                return i + 2;
            } else if (c == '<') {
                return i;
            } else if (c == '=') {
                add(XmlTokenType.XML_EQ, i, i + 1);
                i++;
            } else if (c == '"' || c == '\'') {
                add(XmlTokenType.XML_ATTRIBUTE_VALUE_START_DELIMITER, i, i + 1);
                int j = i + 1;
                while (j < end && buffer.charAt(j) != c && buffer.charAt(j) != '<') j++;
                add(XmlTokenType.XML_ATTRIBUTE_VALUE_TOKEN, i + 1, j);
                if (j < end && buffer.charAt(j) == c) {
                    add(XmlTokenType.XML_ATTRIBUTE_VALUE_END_DELIMITER, j, j + 1);
                    j++;
                }
                i = j;
            } else if (isNameChar(c)) {
                int j = i;
                while (j < end && isNameChar(buffer.charAt(j))) j++;
                add(XmlTokenType.XML_NAME, i, j);
                i = j;
            } else {
                add(XmlTokenType.XML_BAD_CHARACTER, i, i + 1);
                i++;
            }
        }
        return i;
    }
}
