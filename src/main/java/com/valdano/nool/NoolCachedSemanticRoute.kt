/*
 * Holds one cached route lookup: its eligibility, navigation targets, and optional revision, build
 * and generation markers. It is not authoritative unless set.
 */
package com.valdano.nool

data class NoolCachedSemanticRoute(
    val eligibility: NoolRouteEligibility,
    val targets: List<NoolSemanticNavigationTarget> = emptyList(),
    val graphRevision: String? = null,
    val graphBuildId: String? = null,
    val cacheGeneration: Long? = null,
    val authoritative: Boolean = false,
    val serverGeneration: Long? = null,
)
