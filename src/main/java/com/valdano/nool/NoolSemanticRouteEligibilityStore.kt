/*
 * Keeps semantic route answers per request key in a concurrent map, with a time stamp for each
 * entry. lookup reports UNKNOWN_ROUTE for missing or expired keys. publish rejects unknown answers
 * and trims the map back to 512 entries.
 */
package com.valdano.nool

import java.util.concurrent.ConcurrentHashMap

internal class NoolSemanticRouteEligibilityStore(
    private val lifetimeNanoseconds: Long = DEFAULT_LIFETIME_NANOSECONDS,
    private val nanoTime: () -> Long = System::nanoTime,
) {
    private val entries = ConcurrentHashMap<NoolSemanticRouteKey, Entry>()

    fun lookup(key: NoolSemanticRouteKey): NoolCachedSemanticRoute {
        val entry = entries[key] ?: return UNKNOWN_ROUTE
        // With the default lifetime of Long.MAX_VALUE, this check does not expire an entry.
        if (nanoTime() - entry.publishedAtNanoseconds > lifetimeNanoseconds) {
            // The two-argument remove deletes the entry only if it was not republished in the
            // meantime.
            entries.remove(key, entry)
            return UNKNOWN_ROUTE
        }
        return entry.route
    }

    fun publish(key: NoolSemanticRouteKey, route: NoolCachedSemanticRoute) {
        // UNKNOWN is what lookup returns for absence, so a stored UNKNOWN would look the same as
        // no entry.
        require(route.eligibility != NoolRouteEligibility.UNKNOWN) {
            "Unknown route eligibility must not be published as semantic authority."
        }
        entries[key] = Entry(nanoTime(), route)
        // At 513 entries, the one with the oldest publish time is removed.
        if (entries.size <= MAXIMUM_ENTRY_COUNT) return
        // Evict the oldest entries once the limit is exceeded.
        entries.entries
            .sortedBy { it.value.publishedAtNanoseconds }
            .take(entries.size - MAXIMUM_ENTRY_COUNT)
            .forEach { entries.remove(it.key, it.value) }
    }

    fun clear() {
        entries.clear()
    }

    private data class Entry(
        val publishedAtNanoseconds: Long,
        val route: NoolCachedSemanticRoute,
    )

    companion object {
        private const val MAXIMUM_ENTRY_COUNT = 512
        private const val DEFAULT_LIFETIME_NANOSECONDS = Long.MAX_VALUE
        val UNKNOWN_ROUTE = NoolCachedSemanticRoute(NoolRouteEligibility.UNKNOWN)
    }
}
