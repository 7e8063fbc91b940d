// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.platform.backend.documentation

import com.intellij.model.Pointer
import com.intellij.platform.backend.presentation.TargetPresentation
import com.intellij.pom.Navigatable

/** Something documentation can be shown for. */
interface DocumentationTarget {
    fun createPointer(): Pointer<out DocumentationTarget>

    fun computePresentation(): TargetPresentation

    fun computeDocumentationHint(): String? = null

    fun computeDocumentation(): DocumentationResult? = null

    val navigatable: Navigatable?
        get() = null
}
