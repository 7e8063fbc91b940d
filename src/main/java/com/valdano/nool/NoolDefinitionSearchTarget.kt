/*
 * Presents a navigation source and its definition destinations as a find-usages target. The title
 * uses the occurrence's display name or the source text. Its pointer is the validity check that
 * the symbol and query classes call before they use the target.
 */
package com.valdano.nool

import com.intellij.find.usages.api.SearchTarget
import com.intellij.find.usages.api.UsageHandler
import com.intellij.find.usages.api.UsageOptions
import com.intellij.model.Pointer
import com.intellij.openapi.project.Project
import com.intellij.platform.backend.presentation.TargetPresentation

data class NoolDefinitionSearchTarget(
    val project: Project,
    val source: NoolNavigationSource,
    val destinations: List<NoolPlatformNavigationTarget>
) : SearchTarget {
    /**
     * Falls back to the document text under the source range when the occurrence is null or its
     * display name is blank.
     */
    private val displayName = source.occurrence?.displayName?.takeIf { it.isNotBlank() }
        ?: source.document.getText(source.range)

    override val usageHandler: UsageHandler = object : UsageHandler {
        override fun getSearchString(options: UsageOptions): String = "Definitions of $displayName"
    }

    override fun presentation(): TargetPresentation =
        TargetPresentation.builder("Definitions of $displayName")
            .icon(NoolIcons.FILE)
            .presentation()

    override fun createPointer(): Pointer<out SearchTarget> = Pointer {
        // Yields this same instance only while the source is current and every destination pointer
        // still dereferences; otherwise it yields null.
        takeIf { it.source.isCurrent(project) && it.destinations.all { target -> target.createPointer().dereference() != null } }
    }
}
