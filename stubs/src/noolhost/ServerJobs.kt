// Example host runner (stand-in for the IDE): the jobs it drives through the language server, by name.
package noolhost

import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.lang.annotation.AnnotationBuilder
import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.ExternalAnnotator
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.backend.documentation.DocumentationResult
import com.intellij.platform.backend.documentation.LookupElementDocumentationTargetProvider
import com.intellij.platform.lsp.api.LspServerManager
import com.intellij.platform.lsp.impl.LspServerImpl
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.valdano.nool.NoolDoctor
import com.valdano.nool.NoolLanguageServerPathResolver
import com.valdano.nool.NoolLifecycleHistory
import com.valdano.nool.NoolLspServerSupportProvider
import kotlinx.coroutines.runBlocking
import java.io.File

private fun Project.noolServer(): LspServerImpl? =
    LspServerManager.getInstance(this).getServersForProvider(NoolLspServerSupportProvider::class.java).firstOrNull() as LspServerImpl?

private fun Project.openPsi(path: String): Pair<VirtualFile, PsiFile> {
    val virtualFile = file(path)
    openInEditor(this, File(virtualFile.path))
    return virtualFile to PsiManager.getInstance(this).findFile(virtualFile)!!
}

/** How the plug-in located the server, the server's state and its nool/status answer. */
private fun serverStatus(project: Project): String {
    runBlocking { LspServerManager.getInstance(project).awaitServerReady() }
    val server = project.noolServer() ?: return "no Nool language server"
    val status = NoolDoctor.status(project)
    return "${NoolLanguageServerPathResolver.resolveDetailed(project)?.source} server ${server.state}; nool/status: " +
        "${status?.connectionState} ${status?.serverVersion} protocol ${status?.protocolVersion} root ${status?.workspaceRoot}; " +
        "restarts ${NoolLifecycleHistory.snapshot().restartCount}"
}

private fun Document(file: VirtualFile) = FileDocumentManager.getInstance().getDocument(file)!!

val serverJobs: Map<String, HostJob> = mapOf(
    // server <file> [action ids]: opening the file starts the server; prints its status, then runs each action
    // (Nool.RestartServer, Nool.ShowLog, Nool.ShowReleaseNotes) and prints what it showed.
    "server" to { project, arguments ->
        project.openPsi(arguments[0])
        (listOf(serverStatus(project)) + arguments.drop(1).map { id ->
            val shown = captureStderr { performAction(project, id) }.trim()
            "$id: $shown\n  then ${serverStatus(project)}; editor ${FileEditorManager.getInstance(project).selectedFiles.firstOrNull()?.name}"
        }).joinToString("\n")
    },
    // lsp <file> diagnostics | tokens | rename <offset> <new name> | format: the LSP features the IDE's client runs.
    "lsp" to { project, arguments ->
        val (file, psi) = project.openPsi(arguments[0])
        val server = project.noolServer() ?: error("no Nool language server")
        val document = Document(file)
        when (arguments[1]) {
            "diagnostics" -> waitFor(10_000) { server.diagnostics[server.getDocumentIdentifier(file).uri] }!!.diagnostics.joinToString("\n") {
                "${it.range.start.line + 1}:${it.range.start.character + 1} ${it.severity} ${it.message}"
            }
            "tokens" -> server.semanticHighlights(psi).joinToString("\n") { (range, key) -> "'${document.getText(range)}' -> $key" }
            // rename <offset> <new name> [disk text]: the disk text, if given, lands on disk while the new name is typed.
            "rename" -> {
                val renamed = server.rename(psi, arguments[2].toInt(), arguments[3]) {
                    arguments.getOrNull(4)?.let { File(file.path).writeText(it); LocalFileSystem.getInstance().refreshAndFindFileByPath(file.path) }
                }
                "renamed: $renamed\n" + if (!renamed) document.text else FileDocumentManager.getInstance().unsavedDocuments
                    .joinToString("\n") { "${FileDocumentManager.getInstance().getFile(it)!!.name}:\n${it.text}" }
            }
            "format" -> "formatted: ${server.format(file)}\n${document.text}"
            else -> error("lsp: diagnostics, tokens, rename or format")
        }
    },
    // complete <file.cs> <offset>: the completion contributors as the IDE asks them, with each item's documentation.
    "complete" to { project, arguments ->
        val (_, psi) = project.openPsi(arguments[0])
        val editor = FileEditorManager.getInstance(project).selectedTextEditor!!
        val result = CompletionResultSet("")
        for (contributor in CompletionContributor.registered()) {
            if (result.isStopped) break
            contributor.fillCompletionVariants(CompletionParameters(psi, editor, arguments[1].toInt()), result)
        }
        val documentation = ExtensionPointName<LookupElementDocumentationTargetProvider>("com.intellij.platform.backend.documentation.lookupElementTargetProvider").extensionList
        result.elements.joinToString("\n") { element ->
            val target = documentation.firstNotNullOfOrNull { it.documentationTarget(psi, element, arguments[1].toInt()) }
            "${element.lookupString}: ${(target?.computeDocumentation() as? DocumentationResult.Documentation)?.html}"
        }.ifEmpty { "no completion" }
    },
    // classify <file.nool>: the external annotators registered for the file's language, with the colours they give.
    "classify" to { project, arguments ->
        val (file, psi) = project.openPsi(arguments[0])
        val annotations = mutableListOf<Pair<TextRange, TextAttributesKey>>()
        val holder = AnnotationHolder { _ ->
            object : AnnotationBuilder {
                var range: TextRange? = null
                var key: TextAttributesKey? = null
                override fun range(range: TextRange) = apply { this.range = range }
                override fun textAttributes(key: TextAttributesKey) = apply { this.key = key }
                override fun create() { annotations += range!! to key!! }
            }
        }
        @Suppress("UNCHECKED_CAST")
        val annotators = ExtensionPointName<ExternalAnnotator<Any, Any>>("com.intellij.externalAnnotator").forKey(psi.language.id)
        // Like the IDE's highlighting pass, run again when a pass was outdated by the time it applied.
        waitFor(5_000) {
            annotators.forEach { annotator -> annotator.collectInformation(psi)?.let(annotator::doAnnotate)?.let { annotator.apply(psi, it, holder) } }
            annotations.takeIf { it.isNotEmpty() }
        }
        annotations.joinToString("\n") { (range, key) -> "'${Document(file).getText(range)}' -> $key" }.ifEmpty { "no classifications" }
    },
    // save <file> <offset> <text> [--no-server]: inserts the text and saves, as the IDE does on Ctrl+S; format on save
    // goes through the server, or through the repository formatter when no server was started for the file.
    "save" to { project, arguments ->
        val virtualFile = if ("--no-server" in arguments) project.file(arguments[0]) else project.openPsi(arguments[0]).first
        val file = File(virtualFile.path)
        val document = Document(virtualFile)
        WriteCommandAction.runWriteCommandAction(project) { document.insertString(arguments[1].toInt(), arguments[2]) }
        val notifications = captureStderr {
            FileDocumentManager.getInstance().saveDocument(document)
            val saved = file.readText()
            waitFor(5_000) { file.readText().takeIf { it != saved } }
        }.lines().filter { "[notification]" in it }
        (notifications + "saved:" + file.readText()).joinToString("\n")
    },
)
