// Example host runner (stand-in for the IDE): the navigation jobs it drives (Go to Declaration, Find Usages), by name.
package noolhost

import com.intellij.find.actions.FindUsagesAction
import com.intellij.find.usages.api.PsiUsage
import com.intellij.find.usages.api.SearchTarget
import com.intellij.find.usages.api.UsageSearchParameters
import com.intellij.find.usages.api.UsageSearcher
import com.intellij.find.usages.symbol.SearchTargetSymbol
import com.intellij.ide.DataManager
import com.intellij.model.psi.ImplicitReferenceProvider
import com.intellij.model.psi.PsiSymbolDeclarationProvider
import com.intellij.navigation.NavigatableSymbol
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.backend.navigation.NavigationRequest
import com.intellij.psi.PsiManager
import com.intellij.psi.search.SearchScope
import com.intellij.usages.UsageTargetProvider
import com.intellij.usages.UsageView
import java.io.File

val navigationJobs: Map<String, HostJob> = mapOf(
    // declaration <file> <offset>: Go to Declaration at the offset: the declarations (psi.declarationProvider) and the
    // navigation targets of the implicit references (psi.implicitReferenceProvider) of the element and its parents.
    "declaration" to { project, arguments ->
        val editor = caretAt(project, File(arguments[0]), arguments[1].toInt())
        val lines = waitForLines { declarationLines(project, editor) }
        lines.ifEmpty { listOf("no declaration at ${arguments[1]}") }.joinToString("\n")
    },
    // usages <file> <offset>: Find Usages at the offset: the search targets and usage targets of the editor's data context
    // (uiDataRule, usageTargetProvider), then the usages the registered usageSearcher finds in the project.
    "usages" to { project, arguments ->
        val editor = caretAt(project, File(arguments[0]), arguments[1].toInt())
        // As a user would, waits until the caret's routes are warmed (what Go to Declaration sees there).
        waitForLines { declarationLines(project, editor) }
        val context = DataManager.getInstance().getDataContext(editor.contentComponent)
        val targets = context.getData(FindUsagesAction.SEARCH_TARGETS).orEmpty()
        val psiFile = PsiManager.getInstance(project).findFile(editor.virtualFile)!!
        val usageTargets = context.getData(UsageView.USAGE_TARGETS_KEY)
            ?: ExtensionPointName<UsageTargetProvider>("com.intellij.usageTargetProvider").extensionList
                .firstNotNullOfOrNull { it.getTargets(editor, psiFile) }.orEmpty()
        (targets.map { "search target: ${it.presentation().presentableText}" } +
            "usage targets: ${usageTargets.size}" +
            targets.flatMap { usagesOf(project, it).map { usage -> "usage $usage" } }).joinToString("\n")
    },
)

/** The usages the registered usage searchers find for the target in the project, as locations. */
private fun usagesOf(project: Project, target: SearchTarget): List<String> {
    val scope = SearchScope { File(it.path).canonicalPath.startsWith(File(project.basePath!!).canonicalPath) }
    return ExtensionPointName<UsageSearcher>("com.intellij.searcher").forKey("com.intellij.usageSearcher")
        .mapNotNull { it.collectSearchRequest(UsageSearchParameters(target, scope)) }.flatMap { it.findAll() }
        .filterIsInstance<PsiUsage>()
        .map { location(project, it.file.viewProvider.virtualFile, it.file.viewProvider.document!!, it.range) }
}

/** Opens the file (starting the server) and moves the caret to the offset, which warms the plug-in's route cache. */
internal fun caretAt(project: Project, file: File, offset: Int): Editor {
    openInEditor(project, file)
    val editor = FileEditorManager.getInstance(project).selectedTextEditor!!
    editor.caretModel.moveToOffset(offset)
    return editor
}

/** What Go to Declaration offers at the caret: declarations first, then the navigation targets of a reference. */
private fun declarationLines(project: Project, editor: Editor): List<String> {
    val offset = editor.caretModel.offset
    val psiFile = PsiManager.getInstance(project).findFile(editor.virtualFile) ?: return emptyList()
    val elements = generateSequence(psiFile.findElementAt(offset)) { it.parent }.toList()
    val declarations = ExtensionPointName<PsiSymbolDeclarationProvider>("com.intellij.psi.declarationProvider").extensionList
        .flatMap { provider -> elements.flatMap { provider.getDeclarations(it, offset - it.textRange.startOffset) } }
        .distinctBy { it.symbol }
        .map { declaration ->
            val range = declaration.rangeInDeclaringElement.shiftRight(declaration.declaringElement.textRange.startOffset)
            val target = (declaration.symbol as? SearchTargetSymbol)?.searchTarget?.presentation()?.presentableText
            "declaration ${location(project, editor.virtualFile, editor.document, range)}" + (target?.let { " (search target $it)" } ?: "")
        }
    val references = ExtensionPointName<ImplicitReferenceProvider>("com.intellij.psi.implicitReferenceProvider").extensionList
        .firstNotNullOfOrNull { provider -> elements.firstNotNullOfOrNull { provider.getImplicitReference(it, offset - it.textRange.startOffset) } }
    // A symbol with several destinations is a search target: the IDE lists what its usage search finds.
    val targets = references?.resolveReference().orEmpty().flatMap { symbol ->
        (symbol as? NavigatableSymbol)?.getNavigationTargets(project).orEmpty().map { it.navigationRequest() }
            .filterIsInstance<NavigationRequest.Source>()
            .map { "target ${location(project, it.file.viewProvider.virtualFile, it.file.viewProvider.document!!, it.range)}" } +
            ((symbol as? SearchTargetSymbol)?.searchTarget?.let { usagesOf(project, it) }.orEmpty().map { "target $it" })
    }
    return declarations + targets
}

private fun location(project: Project, file: VirtualFile, document: Document, range: TextRange): String {
    val line = document.getLineNumber(range.startOffset)
    val path = File(file.path).canonicalFile.relativeTo(File(project.basePath!!).canonicalFile).path
    return "$path ${range.startOffset}..${range.endOffset} line ${line + 1}:${range.startOffset - document.getLineStartOffset(line) + 1}"
}

/** Asks again until an answer comes (the route cache is warmed in the background after a caret move), for up to 5 s. */
private fun waitForLines(lines: () -> List<String>): List<String> = waitFor(5_000) { lines().ifEmpty { null } }.orEmpty()
