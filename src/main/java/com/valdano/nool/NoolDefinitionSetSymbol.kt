/*
 * Wraps a definition search target as a symbol whose pointer keeps this instance only while the
 * target's own pointer still dereferences.
 */
package com.valdano.nool

import com.intellij.find.usages.symbol.SearchTargetSymbol
import com.intellij.model.Pointer
import com.intellij.model.Symbol

internal data class NoolDefinitionSetSymbol(
    override val searchTarget: NoolDefinitionSearchTarget
) : SearchTargetSymbol {
    override fun createPointer(): Pointer<out Symbol> = Pointer {
        if (searchTarget.createPointer().dereference() != null) this else null
    }
}
