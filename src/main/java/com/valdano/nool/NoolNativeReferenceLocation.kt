/*
 * Holds a file path and offset range with optional display text and source hash.
 */
package com.valdano.nool

internal data class NoolNativeReferenceLocation(
    val path: String,
    val startOffset: Int,
    val endOffset: Int,
    val presentation: String = "",
    val sourceHash: String = "",
)
