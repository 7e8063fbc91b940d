/*
 * Pairs framework classification results with the source snapshot and the request URI and version
 * that produced them.
 */
package com.valdano.nool

data class NoolFrameworkAnnotations(
    val source: NoolFrameworkSourceSnapshot,
    val response: NoolFrameworkClassificationsResponse,
    val requestUri: String,
    val requestVersion: Int,
)
