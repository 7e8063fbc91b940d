/*
 * Splits a character range into typed highlighting tokens, one per advance() call, and drives a
 * small integer state machine so template markup (tags, attributes, bindings, interpolation and
 * block headers) can be lexed incrementally. advance() starts each token where the previous one
 * ended and publishes the pending state; nextToken then picks the type and may move finish and set
 * the next state. getState reports the state in force at the token's start, so lexing can resume
 * from any token boundary with that value. Every state change is guarded by template, so with it
 * false the state stays at the initial value.
 */
package com.valdano.nool

import com.intellij.lexer.LexerBase
import com.intellij.psi.TokenType
import com.intellij.psi.tree.IElementType

class NoolHighlightingLexer(private val template: Boolean) : LexerBase() {
    private var buffer: CharSequence = ""
    private var end = 0
    private var start = 0
    private var finish = 0
    /**
     * State reported for the current token; nextState holds the state the following token will
     * start in, so the two differ only after a transition.
     */
    private var tokenState = 0
    private var nextState = 0
    private var token: IElementType? = null

    override fun start(buffer: CharSequence, startOffset: Int, endOffset: Int, initialState: Int) {
        this.buffer = buffer
        end = endOffset
        // Setting finish rather than start lets advance() begin the first token at startOffset,
        // the same way it continues after each later token.
        finish = startOffset
        nextState = initialState
        advance()
    }

    override fun getState(): Int = tokenState
    override fun getTokenType(): IElementType? = token
    override fun getTokenStart(): Int = start
    override fun getTokenEnd(): Int = finish
    override fun getBufferSequence(): CharSequence = buffer
    override fun getBufferEnd(): Int = end

    override fun advance() {
        start = finish
        // The state is published before nextToken runs, so a token that changes state is still
        // reported under the state it began in.
        tokenState = nextState
        if (start >= end) {
            token = null
            return
        }

        // Every token takes at least one character, so advance() always makes progress even when
        // nextToken adds nothing.
        finish++
        val character = buffer[start]
        token = nextToken(character)
    }

    private fun nextToken(character: Char): IElementType {
        // Example for class="a {{x}}": the quote enters STATIC_DOUBLE, "a " is one value token,
        // "{{" enters INTERPOLATION_DOUBLE, x is an identifier, "}}" returns to STATIC_DOUBLE and
        // the closing quote returns to ATTRIBUTE.
        if (template && tokenState in STATIC_DOUBLE..STATIC_SINGLE) {
            val quote = if (tokenState == STATIC_DOUBLE) '"' else '\''
            if (character == quote) {
                nextState = ATTRIBUTE
                return NoolHighlightingTokens.ATTRIBUTE_VALUE
            }
            if (matches("{{")) {
                finish++
                nextState = if (tokenState == STATIC_DOUBLE) INTERPOLATION_DOUBLE else INTERPOLATION_SINGLE
                return NoolHighlightingTokens.OPERATOR
            }
            // Stops before the closing quote or before "{{" so each can become its own token; a
            // backslash also takes the next character, so an escaped quote does not end the value.
            if (character == '\\' && finish < end) finish++
            while (finish < end && buffer[finish] != quote && !(buffer[finish] == '{' && finish + 1 < end && buffer[finish + 1] == '{')) {
                if (buffer[finish] == '\\' && finish + 1 < end) finish++
                finish++
            }
            return NoolHighlightingTokens.ATTRIBUTE_VALUE
        }
        // Inside an expression value the state stays put, so its contents get ordinary expression
        // tokens until the matching quote.
        if (template && tokenState in EXPR_DOUBLE..EXPR_SINGLE && character == if (tokenState == EXPR_DOUBLE) '"' else '\'') {
            nextState = ATTRIBUTE
            return NoolHighlightingTokens.ATTRIBUTE_VALUE
        }
        if (template && tokenState in INTERPOLATION_TEXT..INTERPOLATION_SINGLE && matches("}}")) {
            finish++
            nextState = when (tokenState) {
                INTERPOLATION_DOUBLE -> STATIC_DOUBLE
                INTERPOLATION_SINGLE -> STATIC_SINGLE
                else -> TEXT
            }
            return NoolHighlightingTokens.OPERATOR
        }
        if (template && tokenState == TEXT && matches("{{")) {
            finish++
            nextState = INTERPOLATION_TEXT
            return NoolHighlightingTokens.OPERATOR
        }
        // States from HEADER_BASE upwards track the parenthesis depth inside a block header.
        if (template && character == '(' && (tokenState == HEADER_WAIT || tokenState >= HEADER_BASE)) {
            // Example for "@if (a(b))": the first '(' gives HEADER_BASE, the second HEADER_BASE+1,
            // the first ')' HEADER_BASE again and the last ')' returns to TEXT.
            nextState = if (tokenState == HEADER_WAIT) HEADER_BASE else tokenState + 1
            return NoolHighlightingTokens.OPERATOR
        }
        if (template && character == ')' && tokenState >= HEADER_BASE) {
            nextState = if (tokenState == HEADER_BASE) TEXT else tokenState - 1
            return NoolHighlightingTokens.OPERATOR
        }
        // "@let" ends at ';', while "@if" and "@else" can also hand control back to text at an
        // opening brace.
        if (template && (
                (character == ';' && tokenState == LET_EXPRESSION) ||
                    (character == '{' && (tokenState == HEADER_WAIT || tokenState == ELSE_WAIT))
                )
        ) {
            nextState = TEXT
            return NoolHighlightingTokens.OPERATOR
        }

        if (character.isWhitespace()) {
            consume { it.isWhitespace() }
            return TokenType.WHITE_SPACE
        }

        // Comments are tested before quotes, so quote characters inside a comment never start a
        // string.
        if (matches("<!--")) {
            through("-->")
            return NoolHighlightingTokens.COMMENT
        }
        if (matches("/*")) {
            through("*/")
            return NoolHighlightingTokens.COMMENT
        }
        if (matches("//")) {
            consume { it != '\n' && it != '\r' }
            return NoolHighlightingTokens.COMMENT
        }

        if (character == '"' || character == '\'') {
            // A quote right after a plain attribute name opens a static value; after a "]" or ")"
            // binding name it opens an expression value.
            if (template && (tokenState == ATTRIBUTE || tokenState == VALUE_QUOTE)) {
                nextState = when {
                    tokenState == VALUE_QUOTE && character == '"' -> EXPR_DOUBLE
                    tokenState == VALUE_QUOTE -> EXPR_SINGLE
                    character == '"' -> STATIC_DOUBLE
                    else -> STATIC_SINGLE
                }
                return NoolHighlightingTokens.ATTRIBUTE_VALUE
            }
            // A plain string runs to the matching quote, skipping one character after each
            // backslash; if unterminated it runs to the end of the range.
            while (finish < end) {
                val current = buffer[finish]
                finish++
                if (current == '\\' && finish < end) finish++
                else if (current == character) break
            }
            return NoolHighlightingTokens.STRING
        }

        // "</" is taken as a single delimiter token, so a closing tag name then lexes exactly like
        // an opening one.
        if (template && tokenState == TEXT && character == '<' && finish < end && (buffer[finish].isLetter() || buffer[finish] == '/')) {
            if (buffer[finish] == '/') finish++
            nextState = TAG_NAME
            return NoolHighlightingTokens.TAG_DELIMITER
        }

        // '>' or "/>" closes the tag from any state from TAG_NAME through VALUE_QUOTE.
        if (template && tokenState in TAG_NAME..VALUE_QUOTE && (character == '>' || matches("/>"))) {
            if (character == '/') finish++
            nextState = TEXT
            return NoolHighlightingTokens.TAG_DELIMITER
        }

        if (template && tokenState == ATTRIBUTE && "[(".contains(character)) {
            nextState = if (character == '[') PROPERTY_NAME else EVENT_NAME
            return NoolHighlightingTokens.OPERATOR
        }
        if (template && (tokenState == PROPERTY_NAME && character == ']' || tokenState == EVENT_NAME && character == ')')) {
            nextState = VALUE_QUOTE
            return NoolHighlightingTokens.OPERATOR
        }

        if (character == '@') {
            consume(::isName)
            if (template && tokenState == TEXT) {
                // The state is chosen from the whole word including '@', so a bare '@' or an
                // unlisted word stays in TEXT.
                nextState = when (buffer.subSequence(start, finish).toString()) {
                    "@if", "@for", "@switch", "@case" -> HEADER_WAIT
                    "@let" -> LET_EXPRESSION
                    "@else" -> ELSE_WAIT
                    else -> TEXT
                }
            }
            return NoolHighlightingTokens.KEYWORD
        }

        if (template && tokenState == ATTRIBUTE && character == '#' && finish < end && (buffer[finish].isLetter() || buffer[finish] == '_')) {
            consume(::isName)
            return NoolHighlightingTokens.TEMPLATE_REFERENCE
        }

        // Digits, dots and '%' stay in one token, so "1.5" or "50%" is a single number.
        if (character.isDigit() || (!template && character == '#' && finish < end && buffer[finish].isLetterOrDigit())) {
            consume { it.isLetterOrDigit() || it == '.' || it == '%' }
            return NoolHighlightingTokens.NUMBER
        }

        if (isIdentifier(character)) {
            // Inside tag states ':', '.' and '-' join the word, so "ui:button" is one token.
            consume { isIdentifier(it) || (tokenState in TAG_NAME..EVENT_NAME && ":.-".contains(it)) }
            val word = buffer.subSequence(start, finish).toString()
            // The next non-whitespace character may lie on a later line; it marks function calls
            // and, outside templates, property names before ':'.
            val following = (finish until end).firstOrNull { !buffer[it].isWhitespace() }?.let { buffer[it] }
            if (template && tokenState == ELSE_WAIT && word == "if") {
                nextState = HEADER_WAIT
                return NoolHighlightingTokens.KEYWORD
            }
            if (template && tokenState == TAG_NAME) {
                nextState = ATTRIBUTE
                return if (word.startsWith("ui:")) NoolHighlightingTokens.NATIVE_TAG else NoolHighlightingTokens.COMPONENT_TAG
            }
            if (template && tokenState == ATTRIBUTE) return NoolHighlightingTokens.ATTRIBUTE
            if (template && tokenState == PROPERTY_NAME) return NoolHighlightingTokens.BINDING
            if (template && tokenState == EVENT_NAME) return NoolHighlightingTokens.EVENT
            if (word in keywords) return NoolHighlightingTokens.KEYWORD
            if (following == '(') return NoolHighlightingTokens.FUNCTION
            if (
                template &&
                (start - 1 downTo 0).firstOrNull { !buffer[it].isWhitespace() }?.let { buffer[it] } == '.'
            ) {
                return NoolHighlightingTokens.MEMBER
            }
            return if (!template && following == ':') NoolHighlightingTokens.PROPERTY else NoolHighlightingTokens.IDENTIFIER
        }

        // Any other character is a single-character operator token.
        return NoolHighlightingTokens.OPERATOR
    }

    private fun consume(predicate: (Char) -> Boolean) {
        while (finish < end && predicate(buffer[finish])) finish++
    }

    private fun matches(value: String): Boolean {
        // Matching starts at start, not finish; since finish is already start+1, callers add only
        // the remaining length.
        if (start + value.length > end) return false
        return value.indices.all { buffer[start + it] == value[it] }
    }

    private fun through(terminator: String) {
        // Moves finish to the first occurrence of the terminator and then past it; with no
        // terminator the token ends at end.
        while (finish < end && !terminator.indices.all { finish + it < end && buffer[finish + it] == terminator[it] }) finish++
        finish = minOf(finish + terminator.length, end)
    }

    private fun isName(character: Char): Boolean = character.isLetterOrDigit() || character == '_' || character == '-' || character == '$'
    /**
     * Unlike isName, '-' counts only outside templates, so template expressions like "a-b" split
     * into three tokens.
     */
    private fun isIdentifier(character: Char): Boolean = character.isLetterOrDigit() || character == '_' || character == '$' || (!template && character == '-')

    companion object {
        // Numbering matters: range checks such as TAG_NAME..VALUE_QUOTE and
        // STATIC_DOUBLE..STATIC_SINGLE rely on these values being adjacent.
        private const val TEXT = 0
        private const val TAG_NAME = 1
        private const val ATTRIBUTE = 2
        private const val PROPERTY_NAME = 3
        private const val EVENT_NAME = 4
        private const val VALUE_QUOTE = 5
        private const val EXPR_DOUBLE = 6
        private const val EXPR_SINGLE = 7
        private const val STATIC_DOUBLE = 8
        private const val STATIC_SINGLE = 9
        private const val INTERPOLATION_TEXT = 10
        private const val INTERPOLATION_DOUBLE = 11
        private const val INTERPOLATION_SINGLE = 12
        private const val LET_EXPRESSION = 13
        private const val HEADER_WAIT = 14
        private const val ELSE_WAIT = 15
        // Must stay the largest value, because every state at or above it stands for a parenthesis
        // depth.
        private const val HEADER_BASE = 16
        // Checked only after the tag and binding cases, so these words are keywords only in
        // expression positions.
        private val keywords = setOf("true", "false", "null", "let", "as", "in", "of", "track", "when", "default", "important")
    }
}
