/*
 * Holds one navigation target as mutable properties so that instances can be filled field by
 * field. Defaults are empty strings, false or empty Ranges, and canonicalSymbolId is the only
 * property that is nullable and starts as null.
 */
package com.valdano.nool

import org.eclipse.lsp4j.Range

/** A language-neutral target selected by Nool's graph semantics. */
class NoolSemanticNavigationTarget {
    var canonicalSymbolId: String? = null
    var canonicalIdentityKind = ""
    var canonicalIdentity = ""
    var occurrenceNodeId = ""
    var relationKind = ""
    var sourceLanguage = ""
    var symbolKind = ""
    var nodeKind = ""
    var displayName = ""
    var qualifiedName = ""
    var containerName = ""
    var uri = ""
    var authoredUri = ""
    var range = Range()
    var selectionRange = Range()
    var sourcePreview = ""
    var provenance = ""
    var authoredPrimary = false
    var graphRevision = ""
    var graphBuildId = ""
}
