/*
 * Wraps an AsyncTreeModel so that path lookups and visits respect the hidden predicate passed to
 * the parent NoolGeneratedTreeModel. getTreePath and accept forward to the wrapped model but
 * filter their results with visiblePath. Cached presentation calls pass straight through to the
 * wrapped model.
 */
package com.valdano.nool

import com.intellij.ide.util.treeView.CachedTreePresentation
import com.intellij.ide.util.treeView.CachedTreePresentationSupport
import com.intellij.ui.tree.AsyncTreeModel
import com.intellij.ui.tree.Searchable
import com.intellij.ui.tree.TreeVisitor
import com.intellij.ui.treeStructure.BgtAwareTreeModel
import javax.swing.tree.TreePath
import org.jetbrains.concurrency.Promise

internal class NoolGeneratedAsyncTreeModel(
    private val native: AsyncTreeModel,
    hidden: (Any) -> Boolean,
) : NoolGeneratedTreeModel(native, hidden),
    Searchable,
    TreeVisitor.LoadingAwareAcceptor,
    CachedTreePresentationSupport,
    BgtAwareTreeModel {
    /**
     * A path that the wrapped model finds but visiblePath rejects resolves to null, as if the
     * value were absent.
     */
    override fun getTreePath(value: Any): Promise<TreePath?> = native.getTreePath(value).then { path ->
        path?.takeIf { visiblePath(it) }
    }

    override fun accept(visitor: TreeVisitor, allowLoading: Boolean): Promise<TreePath?> = native.accept(
        object : TreeVisitor {
            // Hidden paths are pruned together with their whole subtree and never reach the
            // caller's visitor, while the thread choice stays with the caller.
            override fun visit(path: TreePath): TreeVisitor.Action =
                if (visiblePath(path)) visitor.visit(path) else TreeVisitor.Action.SKIP_CHILDREN

            override fun visitThread(): TreeVisitor.VisitThread = visitor.visitThread()
        },
        allowLoading,
    )

    override fun getCachedPresentation(): CachedTreePresentation? = native.cachedPresentation

    override fun setCachedPresentation(presentation: CachedTreePresentation?) {
        native.cachedPresentation = presentation
    }
}
