/*
 * Optionally waits 75 ms, then precomputes the snapshot.
 */
package com.valdano.nool

import kotlinx.coroutines.delay

internal suspend fun NoolSemanticRouteEligibilityCache.runPrecomputation(
  debounce: Boolean,
  source: NoolSemanticRouteEligibilityCache.SourceSnapshot,
) {
  if (debounce) delay(75)
  // Skips precomputation when a package-change reconnect happens.
  if (reconnectForPackageChange()) return
  precompute(source)
}
