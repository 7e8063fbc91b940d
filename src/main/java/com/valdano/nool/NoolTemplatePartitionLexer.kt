/*
 * Splits a Nool template into template constructs and XML data: "@" directive headers up to their
 * opening brace or ending semicolon, the braces closing directive blocks, and "{{ }}"
 * interpolations are OUTER_FRAGMENT tokens; every run of text between them is TEMPLATE_TEXT,
 * which the view provider hands to the XML data language.
 */
package com.valdano.nool

import com.intellij.lexer.LexerBase
import com.intellij.psi.tree.IElementType

class NoolTemplatePartitionLexer : LexerBase() {
    private var buffer: CharSequence = ""
    private var end = 0
    private var start = 0
    private var finish = 0
    // Directive blocks still open at the token's start, so their closing brace is template text.
    private var depth = 0
    private var tokenDepth = 0
    private var token: IElementType? = null

    override fun start(buffer: CharSequence, startOffset: Int, endOffset: Int, initialState: Int) {
        this.buffer = buffer
        end = endOffset
        finish = startOffset
        depth = initialState
        advance()
    }

    override fun getState(): Int = tokenDepth
    override fun getTokenType(): IElementType? = token
    override fun getTokenStart(): Int = start
    override fun getTokenEnd(): Int = finish
    override fun getBufferSequence(): CharSequence = buffer
    override fun getBufferEnd(): Int = end

    override fun advance() {
        start = finish
        tokenDepth = depth
        if (start >= end) {
            token = null
            return
        }
        val outerEnd = outerFragmentEnd(start)
        if (outerEnd > start) {
            finish = outerEnd
            token = NoolTokenTypes.OUTER_FRAGMENT
            return
        }
        var offset = start + 1
        val scanDepth = depth
        while (offset < end && outerFragmentEnd(offset) == offset) offset++
        depth = scanDepth
        finish = offset
        token = NoolTokenTypes.TEMPLATE_TEXT
    }

    // The end of the template construct starting at offset, or offset itself when none starts there.
    private fun outerFragmentEnd(offset: Int): Int {
        val char = buffer[offset]
        if (char == '{' && offset + 1 < end && buffer[offset + 1] == '{') {
            val close = indexOf("}}", offset + 2)
            return if (close < 0) end else close + 2
        }
        if (char == '}' && depth > 0) {
            depth--
            return offset + 1
        }
        if (char == '@' && offset + 1 < end && buffer[offset + 1].isLetter()) {
            var parentheses = 0
            var cursor = offset + 1
            while (cursor < end) {
                when (buffer[cursor]) {
                    '(' -> parentheses++
                    ')' -> parentheses--
                    ';' -> if (parentheses == 0) return cursor + 1
                    '{' -> if (parentheses == 0) {
                        depth++
                        return cursor + 1
                    }
                    '<', '\n' -> if (parentheses == 0) return cursor
                }
                cursor++
            }
            return end
        }
        return offset
    }

    private fun indexOf(text: String, from: Int): Int {
        val found = buffer.subSequence(from, end).indexOf(text)
        return if (found < 0) -1 else from + found
    }
}
