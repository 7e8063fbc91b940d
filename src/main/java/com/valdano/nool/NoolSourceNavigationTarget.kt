/*
 * Documentation target that shows a fixed probe label as its presentation and takes its
 * documentation, hint and navigatable from the interface defaults.
 */
package com.valdano.nool

import com.intellij.model.Pointer
import com.intellij.platform.backend.documentation.DocumentationResult
import com.intellij.platform.backend.documentation.DocumentationTarget
import com.intellij.platform.backend.presentation.TargetPresentation
import com.intellij.pom.Navigatable
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import com.intellij.util.concurrency.annotations.RequiresReadLock

/** Probe-only documentation target used to verify source navigation. */
@Suppress("DEPRECATION")
class NoolSourceNavigationTarget internal constructor() : DocumentationTarget {
    /**
     * A hard pointer holds this same instance, so dereferencing it gives back this object rather
     * than rebuilding the target.
     */
    override fun createPointer(): Pointer<out DocumentationTarget> = Pointer.hardPointer(this)

    override fun computePresentation(): TargetPresentation =
        TargetPresentation.builder("Nool source action probe").presentation()

    /**
     * Delegates to the interface default; the annotations require read access off the UI thread,
     * as they do for the two overrides below.
     */
    @RequiresReadLock
    @RequiresBackgroundThread
    override fun computeDocumentationHint(): String? = super.computeDocumentationHint()

    @RequiresReadLock
    @RequiresBackgroundThread
    override fun computeDocumentation(): DocumentationResult? = super.computeDocumentation()

    @get:RequiresReadLock
    @get:RequiresBackgroundThread
    override val navigatable: Navigatable? get() = super.navigatable
}
