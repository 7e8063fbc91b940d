/*
 * Turns a semantic navigation target, given as a URI plus an LSP range, into a platform navigation
 * target tied to the resolved file, its PSI file, its document and an offset range. `create`
 * resolves each piece in turn and returns null as soon as one is missing or the range fails strict
 * checking. At creation it also records the document stamp, generation and authority epoch. The
 * pointer yields this target only while those values and the validity checks still hold.
 * `navigationRequest` goes through that pointer, so an edit or a change in route eligibility makes
 * the target stale.
 */
package com.valdano.nool

import com.intellij.model.Pointer
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.platform.backend.navigation.NavigationRequest
import com.intellij.platform.backend.navigation.NavigationTarget
import com.intellij.platform.backend.presentation.TargetPresentation
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range

data class NoolPlatformNavigationTarget(
    val project: Project,
    val file: VirtualFile,
    val psiFile: PsiFile,
    val document: Document,
    val stamp: Long,
    val generation: Long,
    val authorityEpoch: Long,
    val range: TextRange,
) : NavigationTarget {
    companion object {
        fun create(
            project: Project,
            target: NoolSemanticNavigationTarget,
            generation: Long,
            authorityEpoch: Long = NoolSemanticRouteEligibilityCache.getInstance(project).authorityEpoch
        ): NoolPlatformNavigationTarget? {
            val file = VirtualFileManager.getInstance().findFileByUrl(target.uri) ?: return null
            val psiFile = PsiManager.getInstance(project).findFile(file) ?: return null
            val document = FileDocumentManager.getInstance().getDocument(file) ?: return null
            val range = strictRange(document, target.selectionRange) ?: return null
            return NoolPlatformNavigationTarget(
                project = project,
                file = file,
                psiFile = psiFile,
                document = document,
                stamp = document.modificationStamp,
                generation = generation,
                authorityEpoch = authorityEpoch,
                range = range
            )
        }

        /**
         * Returns null if either position falls outside its line or if the end comes before the
         * start. Equal positions give an empty range, for example (2,4) to (2,4).
         */
        internal fun strictRange(document: Document, range: Range): TextRange? {
            val start = strictRangeOffset(document, range.start) ?: return null
            val end = strictRangeOffset(document, range.end) ?: return null
            return if (end >= start) TextRange(start, end) else null
        }

        // Offset only if the position lies within an existing line, without clamping.
        private fun strictRangeOffset(document: Document, position: Position): Int? {
            // The character is added straight to the line start. A character equal to the line
            // length is accepted as the end of the line: on a 10-character line, 10 passes and 11
            // fails.
            if (position.line !in 0 until document.lineCount || position.character < 0) return null
            val lineStart = document.getLineStartOffset(position.line)
            val lineEnd = document.getLineEndOffset(position.line)
            val offset = lineStart + position.character
            return offset.takeIf { it <= lineEnd }
        }
    }

    override fun createPointer(): Pointer<out NavigationTarget> {
        return Pointer {
            // Every check must hold. Any edit to the document changes `modificationStamp`, so the
            // offsets in `range` are only used against the exact text they were computed for.
            val current = !project.isDisposed &&
                file.isValid &&
                psiFile.isValid &&
                document.modificationStamp == stamp &&
                NoolSemanticRouteEligibilityCache.getInstance(project).let { eligibility ->
                    eligibility.generation == generation &&
                        eligibility.authorityEpoch == authorityEpoch
                }
            takeIf { current }
        }
    }

    override fun computePresentation(): TargetPresentation {
        val startLine = document.getLineNumber(range.startOffset)
        // The column is zero-based and the container text shows it one-based. An offset of 25 on a
        // line that starts at 20 is shown as column 6.
        val startColumn = range.startOffset - document.getLineStartOffset(startLine)
        val snippet = document.getText(
            TextRange(
                document.getLineStartOffset(startLine),
                document.getLineEndOffset(startLine)
            )
        ).trim()

        // If the trimmed line is blank, the file name is used as the title instead.
        return TargetPresentation.builder(snippet.ifBlank { file.name })
            .icon(file.fileType.icon)
            .locationText(file.parent?.path ?: file.path)
            .containerText("${file.name}:${startLine + 1}:${startColumn + 1}")
            .presentation()
    }

    override fun navigationRequest(): NavigationRequest? {
        // Validity is checked again on every request, so a stale target yields null rather than
        // navigating to shifted offsets.
        return if (createPointer().dereference() != null) NavigationRequest.sourceNavigationRequest(psiFile, range) else null
    }
}
