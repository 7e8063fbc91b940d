/*
 * Registers two lazily computed data values for Find Usages: a search-target list and an override
 * of the usage-target array. In a project-tree context, the selected files are taken from the
 * snapshot right away. The deferred search-target computation then builds a file-level target only
 * when exactly one supported file is selected, and it logs a tree context whenever that context
 * differs from the previous one. Outside the tree, targetFor builds the target from the project,
 * file and editor caret. The usage-target value returns an empty array when the single search
 * target is the declaration under the caret. lastTreeContext is the one piece of state kept across
 * calls.
 */
package com.valdano.nool

import com.intellij.find.actions.FindUsagesAction
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataMap
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.DataSnapshot
import com.intellij.openapi.actionSystem.UiDataRule
import com.intellij.openapi.diagnostic.Logger
import com.intellij.usages.UsageTarget
import com.intellij.usages.UsageView
import com.jetbrains.rider.projectView.views.SolutionViewDataKeys
import java.util.concurrent.atomic.AtomicReference

/** Supplies Nool search targets for Find Usages and hides usage targets for Nool-owned declarations. */
class NoolSearchTargetsRule : UiDataRule {
    /**
     * Snapshot data is read now, but target construction is deferred to lazyValue callbacks.
     * selectedFiles is null outside the tree and a possibly empty list inside it.
     */
    override fun uiDataSnapshot(sink: DataSink, snapshot: DataSnapshot) {
        // A present Solution view marks a project-tree context.
        val treeContext = snapshot[SolutionViewDataKeys.SOLUTION_VIEW] != null
        // In the tree, use the selected files, falling back to the single virtual file.
        val selectedFiles = treeContext.takeIf { it }?.let {
            snapshot[CommonDataKeys.VIRTUAL_FILE_ARRAY]?.toList()
                ?: snapshot[CommonDataKeys.VIRTUAL_FILE]?.let(::listOf)
                ?: emptyList()
        }
        sink.lazyValue(FindUsagesAction.SEARCH_TARGETS) { data ->
            val target = if (selectedFiles != null) {
                // Logging needs only one supported file among the selection, while a target below
                // needs exactly one selected file.
                if (selectedFiles.any(NoolFileKinds::isSupported)) {
                    val selected = selectedFiles.joinToString { it.path }
                    val derived = data[CommonDataKeys.VIRTUAL_FILE]?.path
                    val psi = data[CommonDataKeys.PSI_FILE]?.virtualFile?.path
                    val editor = data[CommonDataKeys.EDITOR]?.virtualFile?.path
                    val context = "selected=$selected; derivedFile=$derived; psiFile=$psi; editorFile=$editor"
                    // getAndSet swaps the context atomically, so a repeat of the same selection
                    // and focus logs nothing. The initial null means the first context is always
                    // logged.
                    if (lastTreeContext.getAndSet(context) != context) {
                        // Logs each new tree context together with the class behind the FindUsages action.
                        val action = ActionManager.getInstance().getAction("FindUsages")?.javaClass?.name
                        Logger.getInstance(NoolSearchTargetsRule::class.java).info(
                            "Nool native tree Find Usages context: $context; action=$action."
                        )
                    }
                }
                val project = data[CommonDataKeys.PROJECT]
                // With several selected files, singleOrNull yields null, so a multi-selection
                // produces no target.
                val file = selectedFiles.singleOrNull()?.takeIf(NoolFileKinds::isSupported)
                // The offset argument is null here, unlike in targetFor, so a tree target
                // refers to the whole file.
                if (project != null && file != null) NoolSearchTarget(project, file, null) else null
            } else targetFor(data)
            // A null target yields null, so this rule supplies no value for the key.
            target?.let { listOf(it) }
        }
        // A null result leaves usage targets alone, and EMPTY_ARRAY is returned only for a
        // declaration owned by Nool.
        sink.lazyValue(UsageView.USAGE_TARGETS_KEY) { data ->
            if (ownsCurrentDeclarationTarget(data)) UsageTarget.EMPTY_ARRAY else null
        }
    }

    /** True when the single Nool search target is the declaration under the caret in the current buffer. */
    private fun ownsCurrentDeclarationTarget(data: DataMap): Boolean {
        val project = data[CommonDataKeys.PROJECT] ?: return false
        val file = data[CommonDataKeys.VIRTUAL_FILE] ?: data[CommonDataKeys.PSI_FILE]?.virtualFile ?: return false
        // The editor must show the same file, otherwise its caret offset would belong to a
        // different document.
        val editor = data[CommonDataKeys.EDITOR]?.takeIf { it.virtualFile == file } ?: return false
        // Anything other than exactly one target of the Nool type, such as zero, several or a
        // foreign type, returns false.
        val target = (data[FindUsagesAction.SEARCH_TARGETS] as? Collection<*>)?.singleOrNull() as? NoolSearchTarget
            ?: return false
        // Only Nool files whose target belongs to this project and file.
        if (!NoolFileKinds.isSupported(file) || target.project != project || target.file != file) return false
        // The target must match the current buffer stamp and still resolve.
        if (target.sourceStamp != editor.document.modificationStamp || target.createPointer().dereference() == null) return false
        val declaration = NoolSymbolDeclarationProvider.declarationAt(
            project, file, editor.document, editor.caretModel.offset
        ) ?: return false
        // Example: a definition spanning 10 until 15 accepts caret offsets 10 through 14, and the
        // target offset must equal 10.
        val (symbol, definition) = declaration
        // The caret must sit on the target's declaration, and the symbol must carry its canonical identity.
        return target.offset == definition.startOffset
            && editor.caretModel.offset in definition.startOffset until definition.endOffset
            && symbol.canonicalIdentityKind == "Symbol"
            && !symbol.canonicalSymbolId.isNullOrBlank()
            && symbol.canonicalIdentity == symbol.canonicalSymbolId
    }

    /** Builds a search target for the editor caret, or for the file alone. */
    internal fun targetFor(data: DataMap): NoolSearchTarget? {
        val project = data[CommonDataKeys.PROJECT] ?: return null
        val file = data[CommonDataKeys.VIRTUAL_FILE] ?: data[CommonDataKeys.PSI_FILE]?.virtualFile ?: return null
        // The editor is kept only if it shows this file. Without one, Nool files still get a
        // file-level target.
        val editor = data[CommonDataKeys.EDITOR]?.takeIf { it.virtualFile == file }
        if (!NoolFileKinds.isSupported(file)) {
            // Other files get a target only in C# editors where the caret resolves to a Nool usage target.
            if (!NoolFileKinds.isCSharp(file)) return null
            val editor = editor ?: return null
            val psiFile = data[CommonDataKeys.PSI_FILE]?.takeIf { it.virtualFile == file } ?: return null
            // The element itself is discarded; only its presence is checked.
            if (NoolUsageTargetProvider().targetElement(editor, psiFile) == null) return null
        }
        // The offset is null without an editor or when no symbol sits at the caret, and either
        // case leads to the file-name label.
        val offset = editor?.let {
            // Offset of the symbol under the caret.
            NoolReferenceSourceOffsets.caretSymbolOffset(it.document, it.caretModel.offset)
        }
        val label = if (editor != null && offset != null) {
            val position = lspPositionAt(editor.document, offset)
            "${file.name}:${position.line + 1}:${position.character + 1}"
        } else {
            // Without a caret offset the label is the file name.
            file.name
        }
        // The stored modification stamp is compared with the live document in
        // ownsCurrentDeclarationTarget, so any edit makes that check fail. The stamp is null
        // without an editor.
        return NoolSearchTarget(project, file, offset, editor?.document?.modificationStamp, label)
    }

    /**
     * Holds the last logged tree context for this rule instance and starts as null.
     */
    private val lastTreeContext = AtomicReference<String>()
}
