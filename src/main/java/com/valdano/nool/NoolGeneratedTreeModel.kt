/*
 * Presents a filtered view of another Swing tree model that drops every child for which the hidden
 * predicate returns true. The root and leaf checks are left to the delegate. Each child query
 * rebuilds the visible list from the delegate and records it per parent. One listener on the
 * delegate rewrites its events with visible indices and relays them to this model's listeners,
 * ignoring events under a hidden path. The recorded lists let a change event be split into
 * removals, insertions and changes, and dispose detaches the listener and clears all state.
 */
package com.valdano.nool

import com.intellij.openapi.Disposable
import java.util.IdentityHashMap
import javax.swing.event.TreeModelEvent
import javax.swing.event.TreeModelListener
import javax.swing.tree.TreeModel
import javax.swing.tree.TreePath

open class NoolGeneratedTreeModel(
    val delegate: TreeModel,
    private val hidden: (Any) -> Boolean,
) : TreeModel, Disposable {
    private val listeners = linkedSetOf<TreeModelListener>()
    /**
     * Last visible child list seen per parent, keyed by identity. Only parents queried through
     * children() get an entry, and forwardChildren refreshes only parents that already have one.
     */
    private val observedChildren = IdentityHashMap<Any, List<Any>>()
    /**
     * The single listener attached to the delegate; dispose must remove this same instance.
     */
    private val forwarding = object : TreeModelListener {
        override fun treeNodesChanged(event: TreeModelEvent) = presentationChanged(event)
        override fun treeNodesInserted(event: TreeModelEvent) = forwardChildren(event, removed = false)
        override fun treeNodesRemoved(event: TreeModelEvent) = forwardChildren(event, removed = true)
        override fun treeStructureChanged(event: TreeModelEvent) = structureChanged(event)
    }

    init {
        delegate.addTreeModelListener(forwarding)
    }

    override fun getRoot(): Any? = delegate.root
    override fun getChild(parent: Any, index: Int): Any = children(parent)[index]
    override fun getChildCount(parent: Any): Int = children(parent).size
    override fun isLeaf(node: Any): Boolean = delegate.isLeaf(node)
    override fun valueForPathChanged(path: TreePath, newValue: Any?) = delegate.valueForPathChanged(path, newValue)
    /**
     * Hidden or unknown children give -1.
     */
    override fun getIndexOfChild(parent: Any, child: Any): Int = children(parent).indexOf(child)

    override fun addTreeModelListener(listener: TreeModelListener) {
        listeners += listener
    }

    override fun removeTreeModelListener(listener: TreeModelListener) {
        listeners -= listener
    }

    override fun dispose() {
        delegate.removeTreeModelListener(forwarding)
        listeners.clear()
        observedChildren.clear()
    }

    private fun rawChildren(parent: Any): List<Any> =
        (0 until delegate.getChildCount(parent)).map { delegate.getChild(parent, it) }

    // Visible children of the parent; the result is remembered to translate later change events.
    private fun children(parent: Any): List<Any> = rawChildren(parent).filterNot(hidden).also {
        observedChildren[parent] = it
    }

    /**
     * True when no component of the event's parent path is hidden, since events under a hidden
     * ancestor cannot affect the visible tree.
     */
    private fun TreeModelEvent.visible(): Boolean = path.none(hidden)

    protected fun visiblePath(path: TreePath): Boolean = path.path.none(hidden)

    private fun structureChanged(event: TreeModelEvent) {
        if (!event.visible()) return
        // Any cached list below this path may now be stale, so the whole cache is dropped.
        observedChildren.clear()
        val translated = TreeModelEvent(this, event.treePath)
        // Listeners are notified from a copy, so one may add or remove listeners during dispatch.
        listeners.toList().forEach { it.treeStructureChanged(translated) }
    }

    // A changed node may have become hidden or visible, so a change can turn into a removal or an insertion.
    private fun presentationChanged(event: TreeModelEvent) {
        if (!event.visible()) return
        val changed = event.children
        // Without child details no diff is possible, so the parent itself is reported as changed.
        if (changed == null || event.childIndices == null) {
            val translated = TreeModelEvent(this, event.treePath, null, null)
            listeners.toList().forEach { it.treeNodesChanged(translated) }
            return
        }
        val parent = event.treePath.lastPathComponent
        val previous = observedChildren[parent]
        // This overwrites the cached list, so previous has to be read first.
        val current = children(parent)
        // With previous [a,b], current [a,c] and changed [b,c], b is removed at old index 1, then
        // c is inserted at new index 1. If the parent was never observed, previous is null and
        // each visible changed node counts as a plain change.
        changed.filter { node -> previous?.contains(node) == true && node !in current }.takeIf { it.isNotEmpty() }?.let { removed ->
            removed.forEach(::forget)
            val translated = TreeModelEvent(this, event.treePath, removed.map { previous!!.indexOf(it) }.toIntArray(), removed.toTypedArray())
            listeners.toList().forEach { listener -> listener.treeNodesRemoved(translated) }
        }
        changed.filter { node -> previous?.contains(node) == false && node in current }.takeIf { it.isNotEmpty() }?.let { inserted ->
            val translated = TreeModelEvent(this, event.treePath, inserted.map { current.indexOf(it) }.toIntArray(), inserted.toTypedArray())
            listeners.toList().forEach { listener -> listener.treeNodesInserted(translated) }
        }
        changed.filter { node -> node in current && previous?.contains(node) != false }.takeIf { it.isNotEmpty() }?.let { kept ->
            val translated = TreeModelEvent(this, event.treePath, kept.map { current.indexOf(it) }.toIntArray(), kept.toTypedArray())
            listeners.toList().forEach { listener -> listener.treeNodesChanged(translated) }
        }
    }

    /**
     * Drops the cached lists of a node and its recorded descendants, so a node that reappears is
     * diffed from scratch.
     */
    private fun forget(node: Any) {
        observedChildren.remove(node)?.forEach(::forget)
    }

    private fun forwardChildren(event: TreeModelEvent, removed: Boolean) {
        if (!event.visible()) return
        // An event without children or indices cannot be translated, so it becomes a structure
        // change.
        val children = event.children ?: return structureChanged(event)
        val indices = event.childIndices ?: return structureChanged(event)
        val parent = event.treePath.lastPathComponent
        val siblings = rawChildren(parent).toMutableList()
        if (observedChildren.containsKey(parent)) observedChildren[parent] = siblings.filterNot(hidden)
        if (removed) {
            // Put the removed nodes back so their former visible positions can be computed.
            indices.indices.forEach { index -> siblings.add(indices[index], children[index]) }
            children.forEach(::forget)
        }
        val visibleSiblings = siblings.filterNot(hidden)
        val visibleChildren = children.filterNot(hidden)
        // Only hidden nodes were added or removed, so nothing visible changed.
        if (visibleChildren.isEmpty()) return
        val visibleIndices = visibleChildren.map { child -> visibleSiblings.indexOf(child) }
        // A child missing from the sibling list means the event disagrees with the delegate, so
        // listeners get a full structure change.
        if (visibleIndices.any { it < 0 }) return structureChanged(event)
        val translated = TreeModelEvent(this, event.treePath, visibleIndices.toIntArray(), visibleChildren.toTypedArray())
        listeners.toList().forEach { listener ->
            if (removed) listener.treeNodesRemoved(translated) else listener.treeNodesInserted(translated)
        }
    }
}
