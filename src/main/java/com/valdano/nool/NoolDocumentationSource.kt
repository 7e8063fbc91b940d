/*
 * Turns a nool-source link into a local file path plus zero-based line and character. Every check
 * that fails returns null from parse, and runCatching turns thrown errors, such as from a
 * malformed URI or path, into null too.
 */
package com.valdano.nool

import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.nio.file.Path

data class NoolDocumentationSource(val path: Path, val line: Int, val character: Int) {
    companion object {
        fun parse(link: String): NoolDocumentationSource? = runCatching {
            val uri = URI(link)
            if (uri.scheme != "nool-source" || !uri.host.isNullOrEmpty() || uri.path != "/open") return null
            // Each pair needs an '=', otherwise the whole link is rejected; a repeated key keeps
            // its last value, and only values are URL-decoded.
            val query = uri.rawQuery.split('&').associate { pair ->
                val parts = pair.split('=', limit = 2)
                if (parts.size != 2) return null
                parts[0] to URLDecoder.decode(parts[1], StandardCharsets.UTF_8)
            }
            val sourceUri = URI(query["uri"] ?: return null)
            // Only plain local file URIs are accepted: no authority, fragment or query.
            if (sourceUri.scheme != "file" || !sourceUri.authority.isNullOrEmpty() ||
                sourceUri.fragment != null || sourceUri.query != null) return null
            val line = query["line"]?.toIntOrNull() ?: return null
            val character = query["character"]?.toIntOrNull() ?: return null
            if (line < 0 || character < 0) return null
            NoolDocumentationSource(Path.of(sourceUri), line, character)
        }.getOrNull()
    }
}
