/*
 * Treats a C# definition as specialized only when its cached route is eligible and authoritative
 * and every one of its targets carries one of the listed relation kinds.
 */
package com.valdano.nool

object NoolSemanticDefinitionOwnership {
    // Relations that mark a C# definition as specialized.
    private val specializedCSharpRelations = setOf("FindProviders", "MapGeneratedToAuthored")

    /**
     * isNotEmpty is needed because all() returns true for an empty target list.
     */
    fun isSpecializedCSharpDefinition(route: NoolCachedSemanticRoute): Boolean =
        route.eligibility == NoolRouteEligibility.YES &&
        route.authoritative &&
        route.targets.isNotEmpty() &&
        route.targets.all { it.relationKind in specializedCSharpRelations }
}
