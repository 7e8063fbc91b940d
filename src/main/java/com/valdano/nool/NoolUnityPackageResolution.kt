/*
 * Holds the outcome of resolving the Unity package; every field is optional and defaults to null.
 */
package com.valdano.nool

import java.nio.file.Path

data class NoolUnityPackageResolution(
    val packageRoot: Path? = null,
    val version: String? = null,
    val source: String? = null,
    val sourceIdentity: String? = null,
    val identity: String? = null,
    val diagnostic: String? = null
)
