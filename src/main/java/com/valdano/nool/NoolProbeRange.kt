/*
 * Marks a span by its start and end positions.
 */
package com.valdano.nool

data class NoolProbeRange(val start: NoolProbePosition, val end: NoolProbePosition)
