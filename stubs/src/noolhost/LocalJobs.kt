// Example host runner (stand-in for the IDE): the local jobs it drives, by name.
package noolhost

import com.intellij.lang.ASTNode
import com.intellij.lang.Language
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.jetbrains.rider.projectView.indexing.files.RiderFilesIndexingRuleProvider
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.ide.projectView.ProjectView
import com.intellij.ide.projectView.impl.AbstractProjectViewPane
import com.intellij.ui.tree.AsyncTreeModel
import com.valdano.nool.NoolGeneratedFolders
import kotlinx.coroutines.runBlocking
import java.awt.EventQueue
import javax.swing.JTree
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreeModel
import java.io.File

/** The file at the path, relative to the project folder unless absolute. */
internal fun Project.file(path: String): VirtualFile {
    val file = File(path).let { if (it.isAbsolute) it else File(basePath, path) }
    return LocalFileSystem.getInstance().findFileByPath(file.canonicalPath) ?: error("no such file: $path")
}

/** A Rider project view pane over the project folder: one tree node per file, the Unity Explorer loading asynchronously. */
private class FolderPane(project: Project, private val id: String) : AbstractProjectViewPane(project) {
    private val tree = JTree(node(LocalFileSystem.getInstance().findFileByPath(project.basePath!!)!!).let { root ->
        if (id == "UnityExplorer") AsyncTreeModel(DefaultTreeModel(root)) { } else DefaultTreeModel(root)
    })

    /**
     * Builds the tree once, when the pane is constructed, from the folder's files on disk, sorted
     * by name and one node per file or folder. Unlike Rider's own explorer panes, it doesn't
     * follow later file changes.
     */
    private fun node(file: VirtualFile): DefaultMutableTreeNode = DefaultMutableTreeNode(file).apply {
        File(file.path).listFiles()?.sortedBy { it.name }?.forEach { add(node(LocalFileSystem.getInstance().findFileByPath(it.path)!!)) }
    }

    override fun getId() = id
    override fun getTree() = tree
}

private fun TreeModel.dump(node: Any, indent: String = ""): String =
    "$indent${(NoolGeneratedFolders.file(node))?.name}\n" + (0 until getChildCount(node)).joinToString("") { dump(getChild(node, it), "$indent  ") }

private fun ASTNode.dump(indent: String = ""): String =
    "$indent${getElementType()} ${getTextRange()}\n" + getChildren().joinToString("") { it.dump("$indent  ") }

val localJobs: Map<String, HostJob> = mapOf(
    "filetype" to { _, arguments ->
        arguments.joinToString("\n") { name ->
            val type = FileTypeManager.getInstance().getFileTypeByExtension(name.substringAfterLast('.', ""))
            "$name: ${type.name}" + ((type as? LanguageFileType)?.let { " (${it.language.id}, icon ${it.icon.iconWidth}x${it.icon.iconHeight})" } ?: "")
        }
    },
    "highlight" to { project, arguments ->
        arguments.joinToString("\n") { path ->
            val file = project.file(path)
            val type = FileTypeManager.getInstance().getFileTypeByExtension(file.extension ?: "") as LanguageFileType
            val highlighter = SyntaxHighlighterFactory.getSyntaxHighlighter(type.language, project, file) ?: return@joinToString "$path: no highlighter"
            val text = String(file.contentsToByteArray(), Charsets.UTF_8)
            val lexer = highlighter.highlightingLexer
            lexer.start(text, 0, text.length, 0)
            buildString {
                append("$path:\n")
                while (lexer.tokenType != null) {
                    val keys = highlighter.getTokenHighlights(lexer.tokenType!!).joinToString(",")
                    if (keys.isNotEmpty()) append("  '${text.substring(lexer.tokenStart, lexer.tokenEnd)}' ${lexer.tokenType} -> $keys\n")
                    lexer.advance()
                }
            }.trimEnd()
        }
    },
    "parse" to { project, arguments ->
        arguments.joinToString("\n") { path ->
            val psi = PsiManager.getInstance(project).findFile(project.file(path)) ?: return@joinToString "$path: not parsed"
            psi.viewProvider.languages.sortedBy(Language::getID).joinToString("") { language ->
                "$path [${language.id}] ${psi.viewProvider.getPsi(language)}\n" + (psi.viewProvider.getPsi(language)?.node?.dump("  ") ?: "")
            }.trimEnd()
        }
    },
    // views: the Unity Explorer and Solution Explorer panes as shown, after the plug-in bound them.
    "views" to { project, _ ->
        listOf("UnityExplorer", "SolutionExplorer").joinToString("\n") { id ->
            val pane = FolderPane(project, id)
            ProjectView.getInstance(project).addProjectPane(pane)
            EventQueue.invokeAndWait { }
            "$id (${pane.tree.model.javaClass.simpleName}):\n" + pane.tree.model.dump(pane.tree.model.root).trimEnd()
        }
    },
    "indexing" to { project, arguments ->
        val providers = ExtensionPointName<RiderFilesIndexingRuleProvider>("com.intellij.rider.filesIndexingRuleProvider").extensionList
        val rules = runBlocking { providers.flatMap { it.collectRules(project) } }
        if (rules.isEmpty()) "no indexing rules (no Unity root)"
        else arguments.joinToString("\n") { path ->
            val file = project.file(path)
            "$path: " + if (rules.any { it.excludedFile(file) != null }) "excluded" else "indexed"
        }
    },
)
