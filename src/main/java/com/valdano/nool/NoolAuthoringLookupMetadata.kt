/*
 * Immutable label, detail, documentation and optional numeric kind for one entry.
 */
package com.valdano.nool

data class NoolAuthoringLookupMetadata(
    val label: String,
    val detail: String,
    val documentation: String,
    val kind: Int?
)
