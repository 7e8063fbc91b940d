// Stand-in for the SCSS plug-in API (host IDE not available here): only the members the Nool plug-in calls.
package org.jetbrains.plugins.scss.highlighting

import com.intellij.lang.Language
import com.intellij.lexer.Lexer
import com.intellij.lexer.LexerBase
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.fileTypes.SyntaxHighlighterBase
import com.intellij.psi.tree.IElementType
import org.jetbrains.plugins.sass.highlighting.SassScssHighlightingColors

/** Highlights SCSS text: comments, strings, numbers with units, variables, at-rules, identifiers and punctuation. */
class SCSSSyntaxHighlighter : SyntaxHighlighterBase() {
    override fun getHighlightingLexer(): Lexer = ScssLexer()

    override fun getTokenHighlights(tokenType: IElementType?): Array<TextAttributesKey> = pack(KEYS[tokenType])

    private object ScssLanguage : Language("SCSS")

    private companion object {
        val WHITE_SPACE = IElementType("SCSS_WHITE_SPACE", ScssLanguage)
        val COMMENT = IElementType("SCSS_COMMENT", ScssLanguage)
        val STRING = IElementType("SCSS_STRING", ScssLanguage)
        val NUMBER = IElementType("SCSS_NUMBER", ScssLanguage)
        val VARIABLE = IElementType("SCSS_VARIABLE", ScssLanguage)
        val KEYWORD = IElementType("SCSS_KEYWORD", ScssLanguage)
        val IDENTIFIER = IElementType("SCSS_IDENTIFIER", ScssLanguage)
        val DOT = IElementType("SCSS_DOT", ScssLanguage)
        val OPERATOR = IElementType("SCSS_OPERATOR", ScssLanguage)

        // Here every name token gets the single IDENTIFIER key, whereas the plug-in's own SCSS
        // highlighting colours selectors, class names and property names with their separate keys.
        val KEYS = mapOf(
            COMMENT to SassScssHighlightingColors.COMMENT,
            STRING to SassScssHighlightingColors.STRING,
            NUMBER to SassScssHighlightingColors.NUMBER,
            VARIABLE to SassScssHighlightingColors.VARIABLE,
            KEYWORD to SassScssHighlightingColors.KEYWORD,
            IDENTIFIER to SassScssHighlightingColors.IDENTIFIER,
            DOT to SassScssHighlightingColors.DOT,
            OPERATOR to SassScssHighlightingColors.OPERATORS,
        )
    }

    /** Tokens tile the range; no state is carried between them. */
    private class ScssLexer : LexerBase() {
        private var buffer: CharSequence = ""
        private var end = 0
        private var start = 0
        private var tokenEnd = 0
        private var type: IElementType? = null

        /**
         * initialState is ignored and getState always reports 0, so each restart lexes as if from
         * plain text. The plug-in's own SCSS lexer, by contrast, carries states such as being
         * inside a block comment across restarts.
         */
        override fun start(buffer: CharSequence, startOffset: Int, endOffset: Int, initialState: Int) {
            this.buffer = buffer
            end = endOffset
            tokenEnd = startOffset
            advance()
        }

        override fun getState(): Int = 0
        override fun getTokenType(): IElementType? = type
        override fun getTokenStart(): Int = start
        override fun getTokenEnd(): Int = tokenEnd
        override fun getBufferSequence(): CharSequence = buffer
        override fun getBufferEnd(): Int = end

        override fun advance() {
            start = tokenEnd
            if (start >= end) { type = null; return }
            val c = buffer[start]
            var i = start + 1
            fun at(k: Int) = if (k < end) buffer[k] else '\u0000'
            fun isName(ch: Char) = ch.isLetterOrDigit() || ch == '-' || ch == '_'
            type = when {
                c.isWhitespace() -> { while (i < end && buffer[i].isWhitespace()) i++; WHITE_SPACE }
                c == '/' && at(i) == '*' -> {
                    i++
                    while (i < end && !(buffer[i] == '*' && at(i + 1) == '/')) i++
                    i = minOf(end, i + 2); COMMENT
                }
                c == '/' && at(i) == '/' -> { while (i < end && buffer[i] != '\n') i++; COMMENT }
                c == '"' || c == '\'' -> {
                    while (i < end && buffer[i] != c && buffer[i] != '\n') i += if (buffer[i] == '\\') 2 else 1
                    i = minOf(end, i + 1); STRING
                }
                c.isDigit() || (c == '.' && at(i).isDigit()) -> {
                    while (i < end && (buffer[i].isDigit() || buffer[i] == '.')) i++
                    while (i < end && (buffer[i].isLetter() || buffer[i] == '%')) i++
                    NUMBER
                }
                c == '$' && isName(at(i)) -> { while (i < end && isName(buffer[i])) i++; VARIABLE }
                c == '@' && isName(at(i)) -> { while (i < end && isName(buffer[i])) i++; KEYWORD }
                isName(c) -> { while (i < end && isName(buffer[i])) i++; IDENTIFIER }
                c == '.' -> DOT
                else -> OPERATOR
            }
            tokenEnd = minOf(i, end)
        }
    }
}
