/*
 * Lexes a range into raw tokens that tile it exactly, with no state carried between tokens. start
 * primes the first token, and each advance begins where the previous token ended. Text "a  b" over
 * 0..4 yields 0..1, then 1..3, then 3..4, then a null type.
 */
package com.valdano.nool

import com.intellij.lexer.LexerBase
import com.intellij.psi.tree.IElementType

/**
 * Splits the text into alternating runs of whitespace and non-whitespace,
 * each emitted as a single token of the raw token type.
 */
internal class NoolStyleRawLexer(private val rawToken: IElementType) : LexerBase() {
    /**
     * Empty until start is called, which replaces it with the caller's sequence.
     */
    private var buffer: CharSequence = ""
    private var endOffset = 0
    private var tokenStart = 0
    private var tokenEnd = 0
    private var tokenType: IElementType? = null

    override fun start(buffer: CharSequence, startOffset: Int, endOffset: Int, initialState: Int) {
        this.buffer = buffer
        this.endOffset = endOffset
        tokenStart = startOffset
        // Setting tokenEnd to startOffset makes the following advance begin its first token
        // exactly at startOffset.
        tokenEnd = startOffset
        tokenType = null
        advance()
    }

    override fun getState(): Int {
        // State is always 0, because no token depends on what came before it.
        return 0
    }
    override fun getTokenType(): IElementType? {
        return tokenType
    }
    override fun getTokenStart(): Int {
        return tokenStart
    }
    override fun getTokenEnd(): Int {
        return tokenEnd
    }
    override fun getBufferSequence(): CharSequence {
        return buffer
    }
    override fun getBufferEnd(): Int {
        return endOffset
    }

    override fun advance() {
        tokenStart = tokenEnd
        // At or past the end the type becomes null, which marks end of input; tokenEnd stays where
        // it was.
        if (tokenStart >= endOffset) {
            tokenType = null
            return
        }
        // Each token holds at least its first character, so every call either moves forward or
        // reaches the end.
        var next = tokenStart + 1
        val whitespace = buffer[tokenStart].isWhitespace()
        while (next < endOffset && buffer[next].isWhitespace() == whitespace) {
            next++
        }
        tokenEnd = next
        tokenType = rawToken
    }
}
