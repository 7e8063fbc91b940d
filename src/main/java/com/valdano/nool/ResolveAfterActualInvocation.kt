/*
 * Hands the cached route to the callback immediately.
 */
package com.valdano.nool

internal suspend fun resolveAfterActualInvocation(onResolved: (NoolCachedSemanticRoute) -> Unit, cached: NoolCachedSemanticRoute) {
  onResolved(cached)
}
