/*
 * Including the modification stamp means any edit to the document produces a new key.
 */
package com.valdano.nool

internal data class NoolSemanticRouteKey(
    val documentUri: String,
    val documentModificationStamp: Long,
    val line: Int,
    val character: Int,
    val operation: String,
    val includeDeclaration: Boolean,
)
