/*
 * Converts between LSP locations and IntelliJ document offsets, and decides which PSI files can
 * act as a find-usages source. usageInfoAt turns a server `Location` into a `UsageInfo` on a local
 * file, using the clamping `lspOffset` for both ends of the range. lspPositionAt maps an offset
 * back to an LSP position. authoredFile accepts only supported Nool files, and usageSourceFile
 * falls back to C# literal elements that have semantic references at their symbol offset.
 */
package com.valdano.nool

import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.usageView.UsageInfo
import java.net.URI
import java.nio.file.Path
import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.Position

internal fun usageInfoAt(project: Project, location: Location): UsageInfo? {
    // A URI that does not parse, or is not a file URI, gives no usage instead of throwing.
    val path = runCatching { Path.of(URI(location.uri)) }.getOrNull() ?: return null
    // Generated .nool.g.cs output is skipped, so usages point only at other files.
    if (path.fileName.toString().endsWith(".nool.g.cs", ignoreCase = true)) return null
    // Backslashes are turned into forward slashes before the virtual file system lookup.
    val targetFile = LocalFileSystem.getInstance().findFileByPath(path.toString().replace('\\', '/')) ?: return null
    return ReadAction.compute<UsageInfo?, RuntimeException> {
        val psi = PsiManager.getInstance(project).findFile(targetFile) ?: return@compute null
        val document = psi.viewProvider.document ?: return@compute null
        val start = document.lspOffset(location.range.start)
        val end = document.lspOffset(location.range.end)
        UsageInfo(psi, start, end)
    }
}

// Clamps the LSP line and character to the bounds of the document.
private fun Document.lspOffset(position: Position): Int {
    val line = position.line.coerceIn(0, (lineCount - 1).coerceAtLeast(0))
    val lineStart = getLineStartOffset(line)
    val lineEnd = getLineEndOffset(line)
    // The character is clamped to the line, so character 50 on a line spanning offsets 100..120
    // gives 120, and a negative character gives 100.
    return lineStart + position.character.coerceIn(0, lineEnd - lineStart)
}

fun lspPositionAt(document: Document, offset: Int): Position {
    // Out-of-range offsets are clamped first, so -5 maps to 0 and anything past the end maps to
    // textLength.
    val safeOffset = offset.coerceIn(0, document.textLength)
    val line = document.getLineNumber(safeOffset)
    return Position(line, safeOffset - document.getLineStartOffset(line))
}

internal fun authoredFile(element: PsiElement): PsiFile? {
    val file = element as? PsiFile ?: element.containingFile ?: return null
    val virtualFile = file.virtualFile ?: return null
    return file.takeIf { NoolFileKinds.isSupported(virtualFile) }
}

internal fun usageSourceFile(element: PsiElement): PsiFile? {
    // Authored Nool files always qualify. Other elements qualify only as C# literals that have
    // semantic references.
    authoredFile(element)?.let { return it }
    val file = element as? PsiFile ?: element.containingFile ?: return null
    val virtualFile = file.virtualFile ?: return null
    if (!NoolFileKinds.isCSharp(virtualFile) || !NoolCSharpReferenceRouting.isLiteral(element)) return null
    val document = FileDocumentManager.getInstance().getDocument(virtualFile) ?: return null
    val offset = NoolReferenceSourceOffsets.symbolOffset(document, element)
    // The file is returned only when semantic references exist at the literal's symbol offset.
    return file.takeIf {
        NoolSemanticReferences.hasSemanticReferences(file.project, virtualFile, document, offset)
    }
}
