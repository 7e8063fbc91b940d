/*
 * Lookup decorator that carries documentation metadata. It reports itself invalid once
 * currentSnapshot returns false.
 */
package com.valdano.nool

import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.codeInsight.lookup.LookupElementDecorator

internal class NoolAuthoringLookupElement(
    delegate: LookupElementBuilder,
    val metadata: NoolAuthoringLookupMetadata,
    private val currentSnapshot: () -> Boolean
) : LookupElementDecorator<LookupElementBuilder>(delegate) {
    override fun isValid(): Boolean = super.isValid() && currentSnapshot()
}
