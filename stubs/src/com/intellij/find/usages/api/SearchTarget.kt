// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.find.usages.api

import com.intellij.model.Pointer
import com.intellij.platform.backend.presentation.TargetPresentation

/** Something usages can be searched for. */
interface SearchTarget {
    fun createPointer(): Pointer<out SearchTarget>

    fun presentation(): TargetPresentation

    val usageHandler: UsageHandler
}
