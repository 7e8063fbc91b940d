/*
 * Accepts a string only if it has at least one non-whitespace character, so empty strings are
 * rejected.
 */
package com.valdano.nool

internal object NonBlankCandidateFilter : (String) -> Boolean {
    override fun invoke(value: String): Boolean = value.isNotBlank()
}
