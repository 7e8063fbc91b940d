/*
 * Pairs a resolved server path with the source it was taken from.
 */
package com.valdano.nool

import java.nio.file.Path

data class NoolServerResolution(
    val path: Path,
    val source: NoolServerSource,
)
