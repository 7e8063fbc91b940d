/*
 * A navigatable symbol that joins one navigation source to one platform target and offers that
 * target only while both are still valid.
 */
package com.valdano.nool

import com.intellij.model.Pointer
import com.intellij.model.Symbol
import com.intellij.navigation.NavigatableSymbol
import com.intellij.openapi.project.Project
import com.intellij.platform.backend.navigation.NavigationTarget

internal class NoolDefinitionSymbol(
    val source: NoolNavigationSource,
    val target: NoolPlatformNavigationTarget
) : NavigatableSymbol {
    /**
     * Compares selected source fields (file, stamp, generation, authority epoch, range) rather
     * than the source object, so two symbols for the same snapshot and range are equal.
     */
    override fun equals(other: Any?): Boolean =
        other is NoolDefinitionSymbol &&
            source.file == other.source.file &&
            source.stamp == other.source.stamp &&
            source.generation == other.source.generation &&
            source.authorityEpoch == other.source.authorityEpoch &&
            source.range == other.source.range &&
            target == other.target

    /**
     * Hashes exactly the fields that equals compares, which keeps the two consistent.
     */
    override fun hashCode(): Int =
        listOf(
            source.file,
            source.stamp,
            source.generation,
            source.authorityEpoch,
            source.range,
            target
        ).hashCode()

    override fun createPointer(): Pointer<out Symbol> = Pointer {
        if (source.isCurrent(target.project) && target.createPointer().dereference() != null) this else null
    }

    /**
     * Returns an empty collection instead of a stale target when the source or target check fails.
     */
    override fun getNavigationTargets(project: Project): Collection<NavigationTarget> =
        if (source.isCurrent(project) && target.createPointer().dereference() != null) listOf(target)
        else emptyList()
}
