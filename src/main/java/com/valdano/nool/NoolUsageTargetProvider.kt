/*
 * Supplies find-usages targets, either from the editor caret or from a given PSI element, and
 * returns null whenever it declines. The editor path runs targetElement, which returns null when
 * NoolFileKinds.isLanguageServerSupported rejects the file. For C# files it also needs isLiteral
 * and hasSemanticReferences to pass. The accepted element is wrapped in NoolSemanticUsageTarget
 * with the file, an LSP position and a C# flag. The element path only checks usageSourceFile
 * before wrapping the element in the platform adapter.
 */
package com.valdano.nool

import com.intellij.find.findUsages.PsiElement2UsageTargetAdapter
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.usages.UsageTarget
import com.intellij.usages.UsageTargetProvider

class NoolUsageTargetProvider : UsageTargetProvider {

    private val log: Logger = Logger.getInstance(NoolUsageTargetProvider::class.java)

    override fun getTargets(editor: Editor, file: PsiFile): Array<UsageTarget>? {
        // The offset below is computed with the same call as in targetElement, so the LSP position
        // matches the element that was found.
        val target = targetElement(editor, file) ?: return null
        // The editor's virtual file is preferred, and the PSI file's is the fallback.
        val virtualFile = editor.virtualFile ?: file.virtualFile ?: return null
        val sourceOffset = NoolReferenceSourceOffsets.caretSymbolOffset(editor.document, editor.caretModel.offset)
        return arrayOf(
            NoolSemanticUsageTarget(
                target,
                virtualFile,
                lspPositionAt(editor.document, sourceOffset),
                NoolFileKinds.isCSharp(virtualFile),
            ),
        )
    }

    internal fun targetElement(editor: Editor, file: PsiFile): PsiElement? {
        val virtualFile = editor.virtualFile ?: file.virtualFile ?: return null
        if (!NoolFileKinds.isLanguageServerSupported(virtualFile)) {
            return null
        }

        val sourceOffset = NoolReferenceSourceOffsets.caretSymbolOffset(editor.document, editor.caretModel.offset)
        // When no element sits at the offset, the whole file is passed to isLiteral.
        if (NoolFileKinds.isCSharp(virtualFile) && !NoolCSharpReferenceRouting.isLiteral(file.findElementAt(sourceOffset) ?: file)) {
            return null
        }
        if (NoolFileKinds.isCSharp(virtualFile) && !NoolSemanticReferences.hasSemanticReferences(file.project, virtualFile, editor.document, sourceOffset)) {
            return null
        }

        // A caret at the very end of the document, for example offset 120 in a 120-character text,
        // has no element, so the file itself becomes the target.
        val target = if (sourceOffset == editor.document.textLength) file
            else file.findElementAt(sourceOffset) ?: return null

        log.debug(
            "Created Nool editor usage target for ${virtualFile.path}:$sourceOffset " +
                "(${target.javaClass.name}, ${target.textRange})."
        )
        return target
    }

    override fun getTargets(element: PsiElement): Array<UsageTarget>? {
        // The result is only a gate, and a null result means this provider does not handle the
        // element.
        usageSourceFile(element) ?: return null
        return arrayOf(PsiElement2UsageTargetAdapter(element, false))
    }
}
