/*
 * Lookup from Nool style token type names to Sass/SCSS text attribute keys, so style tokens follow
 * the user's Sass color scheme.
 */
package com.valdano.nool

import com.intellij.openapi.editor.colors.TextAttributesKey
import org.jetbrains.plugins.sass.highlighting.SassScssHighlightingColors

/**
 * Maps Nool style token type names to JetBrains' built-in Sass/SCSS
 * highlighting colors.
 */
object NoolStyleColors {
    private val keys = mapOf(
        "noolStyleString" to SassScssHighlightingColors.STRING,
        "noolStyleNumber" to SassScssHighlightingColors.NUMBER,
        "noolStyleComment" to SassScssHighlightingColors.COMMENT,
        "noolStyleDirective" to SassScssHighlightingColors.KEYWORD,
        "noolStyleOperator" to SassScssHighlightingColors.OPERATORS,
        "noolStylePunctuation" to SassScssHighlightingColors.DOT,
    )

    /**
     * Exact, case-sensitive match. Names outside the six entries return null, e.g.
     * "noolStyleKeyword", so callers must handle the missing case.
     */
    fun key(tokenType: String): TextAttributesKey? = keys[tokenType]
}
