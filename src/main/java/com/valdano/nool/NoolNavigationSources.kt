/*
 * Maps a caret offset in a file the language server supports to a NoolNavigationSource, using
 * "references" and "definition" routes from the semantic route eligibility cache at the caret's
 * LSP position. The PSI entry point tries the references-based lookup first and then a C# fallback
 * for generated code. It then confines the result to the element and, inside a C# string literal,
 * to the literal's content. Both builders read the cache generation, the authority epoch and the
 * document stamp before their lookups, store them in the source, and return it only if isCurrent
 * holds for the project.
 */
package com.valdano.nool

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiTreeUtil
import com.jetbrains.rider.languages.fileTypes.csharp.psi.CSharpStringLiteralExpression
import java.net.URI
import java.nio.file.Path

/** Resolves only an exposed Nool navigation occurrence under the caret. */
internal object NoolNavigationSources {

    /**
     * offsetInElement is relative to the element's start, so an element starting at 120 with
     * offsetInElement 5 gives hostOffset 125 in the document.
     */
    fun at(element: PsiElement, offsetInElement: Int): NoolNavigationSource? {
        val file = element.containingFile?.virtualFile ?: return null
        if (!NoolFileKinds.isLanguageServerSupported(file)) return null
        val document = FileDocumentManager.getInstance().getDocument(file) ?: return null
        val hostOffset = element.textRange.startOffset + offsetInElement
        val source = at(element.project, file, document, hostOffset)
            ?: generatedAt(element, file, document, hostOffset)
            ?: return null
        // A source whose range reaches outside this element's text range is dropped rather than
        // trimmed.
        if (!element.textRange.contains(source.range)) return null
        if (NoolFileKinds.isCSharp(file)) {
            // Outside a string literal the source is returned unchanged; inside one, its range is
            // cut down to the literal's content.
            val literal = PsiTreeUtil.getParentOfType(
                element,
                CSharpStringLiteralExpression::class.java,
                false
            ) ?: return source
            // Example: source 10..20, content 11..19 and caret 10 give the intersection 11..19,
            // which excludes the caret, so the result is null.
            return source.range.intersection(literal.contentRange)
                ?.takeIf {
                    !it.isEmpty && hostOffset in it.startOffset until it.endOffset
                }
                ?.let { source.copy(range = it) }
        }
        return source
    }

    private fun generatedAt(
        element: PsiElement,
        file: VirtualFile,
        document: Document,
        hostOffset: Int
    ): NoolNavigationSource? {
        // The fallback applies only to C# elements that are not literals.
        if (!NoolFileKinds.isCSharp(file) || NoolCSharpReferenceRouting.isLiteral(element)) return null
        val cache = NoolSemanticRouteEligibilityCache.getInstance(element.project)
        // These are read before the route lookup and stored in the source, so the isCurrent check
        // runs against the state the lookup started from.
        val generation = cache.generation
        val authorityEpoch = cache.authorityEpoch
        val documentStamp = document.modificationStamp
        val position = lspPositionAt(
            document,
            NoolReferenceSourceOffsets.caretSymbolOffset(document, hostOffset)
        )
        val route = cache.cachedRouteEligibility(
            file,
            document,
            position,
            "definition",
            includeDeclaration = false
        )
        // Empty targets pass this check because any() on an empty list is false; otherwise every
        // target must be MapGeneratedToAuthored.
        if (
            !NoolSemanticDefinitionOwnership.isSpecializedCSharpDefinition(route) ||
            route.targets.any { it.relationKind != "MapGeneratedToAuthored" }
        ) return null
        val elementRange = element.textRange
        // The whole element range becomes the source range, so it must be non-empty, lie within
        // the document and contain the caret.
        if (
            elementRange.isEmpty ||
            elementRange.startOffset < 0 ||
            elementRange.endOffset > document.textLength ||
            hostOffset !in elementRange.startOffset until elementRange.endOffset
        ) return null
        // There is no occurrence target here, and the references route is UNKNOWN_ROUTE; only the
        // definition route is carried.
        val source = NoolNavigationSource(
            file,
            document,
            documentStamp,
            generation,
            authorityEpoch,
            elementRange,
            null,
            NoolSemanticRouteEligibilityStore.UNKNOWN_ROUTE,
            route
        )
        return source.takeIf { it.isCurrent(element.project) }
    }

    fun at(
        project: Project,
        file: VirtualFile,
        document: Document,
        hostOffset: Int
    ): NoolNavigationSource? {
        // The valid range is 0 until textLength, so an offset equal to the document length is
        // rejected.
        if (!NoolFileKinds.isLanguageServerSupported(file) ||
            hostOffset !in 0 until document.textLength
        ) return null
        val cache = NoolSemanticRouteEligibilityCache.getInstance(project)
        val generation = cache.generation
        val authorityEpoch = cache.authorityEpoch
        val documentStamp = document.modificationStamp
        // The LSP position comes from the adjusted caret symbol offset, not from hostOffset
        // directly.
        val position = lspPositionAt(
            document,
            NoolReferenceSourceOffsets.caretSymbolOffset(document, hostOffset)
        )
        val references = cache.cachedRouteEligibility(
            file,
            document,
            position,
            "references",
            includeDeclaration = true
        )
        if (references.eligibility == NoolRouteEligibility.UNKNOWN) return null
        // The file path is normalized so that it can be compared with target URIs; a path that
        // fails to resolve yields null.
        val sourcePath = runCatching {
            Path.of(file.path).toAbsolutePath().normalize()
        }.getOrNull() ?: return null
        // Keeps targets in this file whose strict range contains the caret and picks the shortest.
        // With ranges 10..30 and 14..18 and the caret at 15, 14..18 wins.
        val occurrence = references.targets
            .mapNotNull { target ->
                val targetPath = runCatching {
                    Path.of(URI(target.uri)).toAbsolutePath().normalize()
                }.getOrNull()
                // An unparseable target URI gives a null path, which never equals the non-null
                // sourcePath, so that target is skipped.
                if (targetPath != sourcePath) return@mapNotNull null
                val range = NoolFrameworkAnnotator.strictRange(
                    document,
                    target.selectionRange.start,
                    target.selectionRange.end
                ) ?: return@mapNotNull null
                target to range
            }
            .filter { (_, range) -> hostOffset in range.startOffset until range.endOffset }
            .minByOrNull { (_, range) -> range.length }
            ?: return null
        val definition = cache.cachedRouteEligibility(
            file,
            document,
            position,
            "definition",
            includeDeclaration = false
        )
        val source = NoolNavigationSource(
            file,
            document,
            documentStamp,
            generation,
            authorityEpoch,
            occurrence.second,
            occurrence.first,
            references,
            definition
        )
        return source.takeIf { it.isCurrent(project) }
    }
}
