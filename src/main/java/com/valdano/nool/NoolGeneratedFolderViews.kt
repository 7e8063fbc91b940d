/*
 * Hides generated folders from the "UnityExplorer" and "SolutionExplorer" project view panes by
 * replacing each pane tree's model with a filtering wrapper. The wrapper is built from the tree's
 * current model and a predicate that flags nodes whose file lies in generated output under the
 * resolved Unity root. After start, every project view event schedules a pass on the event thread,
 * and that pass binds any pane tree not yet bound. Each Binding re-wraps the tree when a foreign
 * model is set on it. On dispose, a Binding puts the delegate back only if its wrapper is still
 * the tree's model.
 */
package com.valdano.nool

import com.intellij.ide.projectView.ProjectView
import com.intellij.ide.projectView.impl.AbstractProjectViewPane
import com.intellij.ide.projectView.impl.ProjectViewListener
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.ui.tree.AsyncTreeModel
import java.beans.PropertyChangeListener
import java.nio.file.Path
import java.util.IdentityHashMap
import javax.swing.JTree
import javax.swing.tree.TreeModel

/**
 * @property project IntelliJ project that owns this service.
 */
@Service(Service.Level.PROJECT)
class NoolGeneratedFolderViews(
    private val project: Project,
) : Disposable {
    /**
     * Keyed by object identity, so one tree gets exactly one Binding whatever JTree equality says.
     */
    private val bindings = IdentityHashMap<JTree, Binding>()
    private var started = false

    /**
     * Installs listeners for the Unity-native project views.
     */
    fun start() {
        // Repeated calls return here, leaving a single subscription.
        if (started) return
        started = true
        // connect(this) ends the subscription when this service is disposed.
        project.messageBus.connect(this).subscribe(
            ProjectViewListener.TOPIC,
            object : ProjectViewListener {
                override fun paneShown(previous: AbstractProjectViewPane, pane: AbstractProjectViewPane?) {
                    schedule()
                }

                override fun paneUpdateScheduled(pane: AbstractProjectViewPane) {
                    schedule()
                }

                override fun initCompleted() {
                    schedule()
                }
            },
        )
        // Covers panes that were already shown before the listener existed.
        schedule()
    }

    private fun schedule() {
        // project.disposed is the expiry condition, so the queued runnable is dropped once the
        // project is gone.
        ApplicationManager.getApplication().invokeLater({
            if (project.isDisposed) return@invokeLater
            // With no resolved root nothing is bound, and a later view event retries.
            val root = NoolUnityProjectLocator.resolve(project) ?: return@invokeLater
            val views = ProjectView.getInstance(project)
            listOf("UnityExplorer", "SolutionExplorer").forEach { id ->
                val tree = views.getProjectViewPaneById(id)?.tree ?: return@forEach
                // Skipping bound trees keeps repeated events from stacking wrappers on one tree.
                if (bindings.containsKey(tree)) return@forEach
                bindings[tree] = Binding(tree, root)
            }
        }, project.disposed)
    }

    /**
     * Restores original tree models and disposes the filtering wrappers.
     */
    override fun dispose() {
        bindings.values.forEach(Binding::dispose)
        bindings.clear()
    }

    private class Binding(
        private val tree: JTree,
        private val root: Path,
    ) : Disposable {
        private var wrapper: NoolGeneratedTreeModel? = null
        /**
         * Setting our own wrapper fires this listener too, and ignoring wrapper types stops
         * install from wrapping a wrapper.
         */
        private val changed = PropertyChangeListener { event ->
            if (event.newValue !is NoolGeneratedTreeModel) install(event.newValue as? TreeModel)
        }

        init {
            tree.addPropertyChangeListener("model", changed)
            install(tree.model)
        }

        private fun install(model: TreeModel?) {
            // The previous wrapper is disposed before a new one replaces it. A null model leaves
            // wrapper null and the tree untouched.
            wrapper?.dispose()
            wrapper = model?.let { delegate ->
                val hidden = { node: Any? ->
                    NoolGeneratedFolders.file(node)?.let { NoolGeneratedFolders.contains(root, it) } ?: false
                }
                // Async models get the async-specific wrapper, and every other model gets the
                // plain one.
                if (delegate is AsyncTreeModel) NoolGeneratedAsyncTreeModel(delegate, hidden)
                else NoolGeneratedTreeModel(delegate, hidden)
            }
            wrapper?.let(tree::setModel)
        }

        override fun dispose() {
            tree.removePropertyChangeListener("model", changed)
            // The delegate is restored only while this wrapper is still installed, so a model set
            // later by other code is not overwritten.
            wrapper?.let { if (tree.model === it) tree.model = it.delegate; it.dispose() }
            wrapper = null
        }
    }
}
