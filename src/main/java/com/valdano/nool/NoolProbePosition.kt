/*
 * Stores one position as an offset plus line and character numbers.
 */
package com.valdano.nool

data class NoolProbePosition(val offset: Int, val line: Int, val character: Int)
