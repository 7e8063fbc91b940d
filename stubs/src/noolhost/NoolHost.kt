// Example host runner (stand-in for the IDE, which these machines don't have): loads the plug-in from
// META-INF/plugin.xml as the IDE would, opens a project folder, runs the startup activities, and drives
// the plug-in's jobs on given files. Start: see README.md.
package noolhost

import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.ide.DataManager
import com.intellij.openapi.Disposable
import com.intellij.ide.plugins.IdeaPluginDescriptor
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.lang.Language
import com.intellij.lang.annotation.ExternalAnnotator
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.UiDataRule
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.fileEditor.FileDocumentSynchronizationVetoer
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.vfs.AsyncFileListener
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.platform.lsp.api.LspServerSupportProvider
import com.intellij.util.messages.Topic
import kotlinx.coroutines.runBlocking
import org.w3c.dom.Element
import java.io.File
import java.nio.file.Path
import javax.xml.parsers.DocumentBuilderFactory

object NoolHost {
    private val startupActivities = mutableListOf<ProjectActivity>()
    private val projectExtensions = mutableListOf<(Project) -> Unit>()
    private var loaded = false

    /** Reads plugin.xml from the class path and registers every extension, listener and action in it. */
    @Synchronized
    fun load() {
        if (loaded) return
        loaded = true
        val xml = javaClass.getResourceAsStream("/META-INF/plugin.xml") ?: error("META-INF/plugin.xml is missing")
        val root = xml.use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }.documentElement
        PluginManagerCore.register(PluginId.getId(root.child("id")!!.textContent), IdeaPluginDescriptor(root.child("version")?.textContent, pluginPath()))
        root.children("extensions").flatMap { it.children() }.forEach(::registerExtension)
        root.children("applicationListeners").flatMap { it.children("listener") }.forEach { listener ->
            @Suppress("UNCHECKED_CAST")
            val topicClass = Class.forName(listener.getAttribute("topic")) as Class<Any>
            val topic = topicClass.getField("TOPIC").get(null) as Topic<Any>
            // Each listener is created here, at load, and stays subscribed for the life of the
            // process. The IDE instead creates application listeners declared in plugin.xml
            // lazily, on the first message to their topic.
            ApplicationManager.getApplication().messageBus.connect(Disposable { }).subscribe(topic, create(listener.getAttribute("class")))
        }
        root.getElementsByTagName("action").let { actions ->
            for (i in 0 until actions.length) {
                val action = actions.item(i) as Element
                val instance = create(action.getAttribute("class")) as AnAction
                ActionManager.getInstance().registerAction(action.getAttribute("id"), instance)
            }
        }
    }

    /** The folder the plug-in is loaded from: the class-path entry holding its plugin.xml. */
    private fun pluginPath(): Path = File(javaClass.getResource("/META-INF/plugin.xml")!!.toURI()).parentFile.parentFile.toPath()

    private fun registerExtension(extension: Element) {
        val tag = extension.tagName
        val className = listOf("implementationClass", "implementation", "instance", "listener").map(extension::getAttribute).firstOrNull { it.isNotEmpty() } ?: return
        if (tag == "fileType") {
            val fileType = Class.forName(className).getField(extension.getAttribute("fieldName")).get(null) as FileType
            FileTypeManager.register(fileType, *extension.getAttribute("extensions").split(';').toTypedArray())
            return
        }
        val key = extension.getAttribute("language").ifEmpty { extension.getAttribute("forKey") }.ifEmpty { null }
        if (tag == "projectConfigurable") {
            // Configurables are built once for each project as it opens. The IDE builds them only
            // when its settings are shown.
            projectExtensions += { project -> ExtensionPointName.register("com.intellij.$tag", key, Class.forName(className).getConstructor(Project::class.java).newInstance(project)) }
            return
        }
        val instance = create(className)
        ExtensionPointName.register("com.intellij.$tag", key, instance)
        when (instance) {
            is ProjectActivity -> if (tag == "postStartupActivity") startupActivities += instance
            is LspServerSupportProvider -> LspServerSupportProvider.register(instance)
            is CompletionContributor -> CompletionContributor.register(instance)
            is ExternalAnnotator<*, *> -> ExternalAnnotator.register(instance)
            is UiDataRule -> DataManager.registerUiDataRule(instance)
            is SyntaxHighlighterFactory -> SyntaxHighlighterFactory.register(Language.findLanguageByID(key!!)!!, instance)
        }
        if (instance is FileDocumentSynchronizationVetoer && tag == "fileDocumentSynchronizationVetoer") FileDocumentSynchronizationVetoer.register(instance)
        if (instance is AsyncFileListener && tag == "vfs.asyncListener") VirtualFileManager.register(instance)
    }

    /** Opens a project folder as the IDE would: the project is registered and its startup activities run. */
    fun openProject(folder: File): Project {
        load()
        val project = Project(folder.canonicalPath)
        ProjectManager.register(project)
        projectExtensions.forEach { it(project) }
        // Startup activities run one by one, and openProject returns only after all of them
        // finish. The IDE runs postStartupActivity work in the background after the project has
        // opened.
        runBlocking { startupActivities.forEach { it.execute(project) } }
        return project
    }

    private fun create(className: String): Any {
        val type = Class.forName(className)
        return runCatching { type.getField("INSTANCE").get(null) }.getOrNull()
            ?: type.getDeclaredConstructor().also { it.isAccessible = true }.newInstance()
    }

    private fun Element.children(tag: String? = null): List<Element> =
        (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>().filter { tag == null || it.tagName == tag }

    private fun Element.child(tag: String): Element? = children(tag).firstOrNull()
}
