// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.find.usages.symbol

import com.intellij.find.usages.api.SearchTarget
import com.intellij.model.Symbol

/** A symbol whose usages are searched through a search target. */
interface SearchTargetSymbol : Symbol {
    val searchTarget: SearchTarget
}
