/*
 * Plain holder for optional root paths that a sanitizer swaps for placeholder text.
 */
package com.valdano.nool

data class NoolSupportBundleRoots(
    val workspace: String? = null,
    val extension: String? = null,
    val userProfile: String? = null,
)
