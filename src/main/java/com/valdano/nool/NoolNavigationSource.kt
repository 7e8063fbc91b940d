/*
 * Holds a navigation snapshot made of the file, document, range and looked-up routes, together
 * with the stamps that were current when it was built.
 */
package com.valdano.nool

import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile

/**
 * Navigation source snapshot tied to a document stamp and the eligibility cache state.
 */
data class NoolNavigationSource(
    val file: VirtualFile,
    val document: Document,
    val stamp: Long,
    val generation: Long,
    val authorityEpoch: Long,
    val range: TextRange,
    val occurrence: NoolSemanticNavigationTarget?,
    val references: NoolCachedSemanticRoute,
    val definition: NoolCachedSemanticRoute,
) {
    /**
     * Returns true only while the project is open, the file is valid, the document is unchanged
     * since stamp, and both cache counters still match.
     */
    fun isCurrent(project: Project): Boolean {
        return !project.isDisposed &&
            file.isValid &&
            document.modificationStamp == stamp &&
            NoolSemanticRouteEligibilityCache.getInstance(project).let { cache ->
                cache.generation == generation &&
                    cache.authorityEpoch == authorityEpoch
            }
    }
}
