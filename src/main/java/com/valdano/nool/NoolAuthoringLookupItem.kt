/*
 * Pairs a prefix string with one lookup element.
 */
package com.valdano.nool

import com.intellij.codeInsight.lookup.LookupElement

data class NoolAuthoringLookupItem(
    val prefix: String,
    val element: LookupElement
)
