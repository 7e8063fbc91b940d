/*
 * Turns an editor range into a reference location that carries a readable position label and a
 * content hash of the document, and filters semantic target responses.
 */
package com.valdano.nool

import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import java.security.MessageDigest

internal object NoolNativeReferenceProjection {
    /**
     * Hashes the UTF-8 bytes of the whole document text with SHA-256 and renders them as 64
     * lowercase hex characters.
     */
    fun sourceHash(document: Document): String =
        MessageDigest.getInstance("SHA-256")
            .digest(document.text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    /**
     * Callers building many locations for one document can pass a precomputed hash so the text is
     * not rehashed each time.
     */
    fun location(
        file: VirtualFile,
        document: Document,
        range: TextRange,
        hash: String = sourceHash(document),
    ): NoolNativeReferenceLocation {
        val line = document.getLineNumber(range.startOffset)
        val lineStart = document.getLineStartOffset(line)
        val lineEnd = document.getLineEndOffset(line)
        // Line and column are zero-based here but shown one-based, so an offset 2 characters into
        // line index 4 gives File.nool:5:3 followed by the trimmed line, cut to 200 characters.
        val column = range.startOffset - lineStart
        val snippet = document.getText(TextRange(lineStart, lineEnd)).trim().take(200)
        return NoolNativeReferenceLocation(
            path = file.path,
            startOffset = range.startOffset,
            endOffset = range.endOffset,
            presentation = "${file.name}:${line + 1}:${column + 1}  $snippet",
            sourceHash = hash,
        )
    }

    /**
     * Returns an empty list for a null response or for one whose graphRevision or graphBuildId is
     * blank.
     */
    fun resolvedTargets(response: NoolSemanticTargetsResponse?): List<NoolSemanticNavigationTarget> =
        response?.takeIf {
            it.graphRevision.isNotBlank() && it.graphBuildId.isNotBlank()
        }?.targets.orEmpty()
}
