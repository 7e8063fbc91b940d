/*
 * Turns an element's range or a caret position into the offset where a symbol starts, where
 * letters, digits, underscore, hyphen and dollar count as symbol characters. Every offset is
 * clamped to the document length, and each scan stops after 512 characters.
 */
package com.valdano.nool

import com.intellij.openapi.editor.Document
import com.intellij.psi.PsiElement

object NoolReferenceSourceOffsets {
    private const val MAXIMUM_SYMBOL_SCAN = 512

    fun symbolOffset(document: Document, element: PsiElement): Int {
        val range = element.textRange
        var offset = range.startOffset.coerceIn(0, document.textLength)
        val endOffset = range.endOffset.coerceIn(offset, document.textLength)
        val chars = document.charsSequence
        val scanEnd = (offset + MAXIMUM_SYMBOL_SCAN).coerceAtMost(endOffset)
        // Skips leading non-symbol characters inside the element. For a range of 10..15 over "
        // foo" this returns 12, and an element with no symbol character yields its end offset.
        while (offset < scanEnd && !chars[offset].isAuthoredSymbolCharacter()) offset++
        return offset.coerceIn(0, document.textLength)
    }

    fun caretSymbolOffset(document: Document, caretOffset: Int): Int {
        var offset = caretOffset.coerceIn(0, document.textLength)
        val chars = document.charsSequence
        if (offset == document.textLength && offset > 0) offset--

        val scanStart = (offset - MAXIMUM_SYMBOL_SCAN).coerceAtLeast(0)
        // This walks back to the start of the symbol under the caret, and the forward scan then
        // handles a caret sitting in a gap. With text "ab cd" and the caret at 2, the walk steps
        // back to 0.
        while (offset > scanStart && chars[offset - 1].isAuthoredSymbolCharacter()) offset--

        val scanEnd = (offset + MAXIMUM_SYMBOL_SCAN).coerceAtMost(document.textLength)
        while (offset < scanEnd && !chars[offset].isAuthoredSymbolCharacter()) offset++
        return offset.coerceIn(0, document.textLength)
    }

    private fun Char.isAuthoredSymbolCharacter(): Boolean =
        isLetterOrDigit() || this == '_' || this == '-' || this == '$'
}
