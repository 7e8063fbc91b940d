/*
 * Pairs a workspace document URI with a SHA-256 value for its source.
 */
package com.valdano.nool

data class NoolControllerReadsInput(val uri: String, val sourceSha256: String)
