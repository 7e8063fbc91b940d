/*
 * Operation names passed to the route cache and sent as the request's operation field.
 */
package com.valdano.nool

internal object NoolSemanticOperations {
  const val DEFINITION: String = "definition"
  const val REFERENCES: String = "references"
}
