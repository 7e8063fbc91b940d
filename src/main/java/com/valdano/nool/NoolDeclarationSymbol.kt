/*
 * Wraps a Nool search target as a symbol for find-usages. Its pointer gives back this same symbol
 * only while the navigation source is still current for the target's project, and null otherwise.
 */
package com.valdano.nool

import com.intellij.find.usages.symbol.SearchTargetSymbol
import com.intellij.model.Pointer
import com.intellij.model.Symbol

internal data class NoolDeclarationSymbol(
    override val searchTarget: NoolSearchTarget,
    val source: NoolNavigationSource,
) : SearchTargetSymbol {
    override fun createPointer(): Pointer<out Symbol> = object : Pointer<NoolDeclarationSymbol> {
        override fun dereference(): NoolDeclarationSymbol? = if (source.isCurrent(searchTarget.project)) this@NoolDeclarationSymbol else null
    }
}
