/*
 * Clears cached presentation data from XML tags and attributes in Nool files. It also tests
 * whether an LSP position lies inside a range, and wraps LSP locations as an authoritative
 * semantic-targets response. The invalidation walks every PSI root of the file's view provider. On
 * each tag or attribute it drops cached-value user data and then the element's own caches.
 */
package com.valdano.nool

import com.intellij.psi.PsiFile
import com.intellij.psi.util.CachedValue
import com.intellij.psi.util.ParameterizedCachedValue
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.impl.source.xml.XmlAttributeImpl
import com.intellij.psi.impl.source.xml.XmlTagImpl
import com.intellij.openapi.util.UserDataHolderBase
import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range

// Drops cached values on XML tags and attributes so their presentation is recomputed.
internal fun invalidateNoolXmlPresentation(file: PsiFile) {
    // Files whose base language is not NoolLanguage are left untouched.
    if (file.viewProvider.baseLanguage != NoolLanguage) return
    // allFiles holds every language root of the view provider, so XML elements in any of them are
    // reached.
    file.viewProvider.allFiles.forEach { root ->
        PsiTreeUtil.processElements(root) { element ->
            if (element is XmlAttributeImpl || element is XmlTagImpl) {
                val host = element as? UserDataHolderBase
                // Only entries whose values are CachedValue or ParameterizedCachedValue are set to
                // null; other user data is kept.
                host?.userMap?.keys?.forEach { key ->
                    val value = host.getUserData(key)
                    if (value is CachedValue<*> || value is ParameterizedCachedValue<*, *>) {
                        host.putUserData(key, null)
                    }
                }
                // The implementation's internal caches are cleared separately from the user-data
                // entries dropped above.
                when (element) {
                    is XmlAttributeImpl -> element.clearCaches()
                    is XmlTagImpl -> element.clearCaches()
                }
            }
            // Returning true keeps the traversal going over every remaining element.
            true
        }
    }
}

internal fun Range.contains(position: Position): Boolean {
    // Both ends are inclusive: for a range 2:5 to 4:0, positions 2:5 and 4:0 are inside but 4:1 is
    // not.
    val afterStart = position.line > start.line ||
            position.line == start.line && position.character >= start.character
    val beforeEnd = position.line < end.line ||
            position.line == end.line && position.character <= end.character
    return afterStart && beforeEnd
}

internal fun resourceResponse(locations: List<Location>): NoolSemanticTargetsResponse {
    val response = NoolSemanticTargetsResponse()
    response.authoritative = true
    response.targets = locations.map {
        NoolSemanticNavigationTarget().also { target ->
            target.uri = it.uri
            target.range = it.range
            // Each target's selection range is its full range, and the response's operation, state
            // and graph fields keep their empty defaults.
            target.selectionRange = it.range
        }
    }
    return response
}
