/*
 * Pairs the restart count with a copied list of the recent error messages.
 */
package com.valdano.nool

data class NoolLifecycleSnapshot(val restartCount: Int, val recentErrors: List<String>)
