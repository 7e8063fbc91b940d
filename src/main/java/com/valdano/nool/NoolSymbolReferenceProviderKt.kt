/*
 * True only when there are targets and all of them are FindUsages relations.
 */
@file:JvmName("NoolSymbolReferenceProviderKt")

package com.valdano.nool

fun NoolCachedSemanticRoute.isUsageSearch(): Boolean =
  targets.isNotEmpty() && targets.all { it.relationKind == "FindUsages" }
