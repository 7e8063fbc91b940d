// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.ui.tree;

import com.intellij.ide.util.treeView.CachedTreePresentation;
import com.intellij.ide.util.treeView.CachedTreePresentationSupport;
import com.intellij.openapi.Disposable;
import org.jetbrains.concurrency.Promise;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import java.util.function.Function;

/** Wraps a tree model; here every node is already loaded, so searches and visits finish synchronously. */
public class AsyncTreeModel implements TreeModel, Searchable, TreeVisitor.LoadingAwareAcceptor, CachedTreePresentationSupport, Disposable {
    private final TreeModel model;
    private CachedTreePresentation cachedPresentation;

    public AsyncTreeModel(TreeModel model, Disposable parent) { this.model = model; }

    @Override public Object getRoot() { return model.getRoot(); }
    @Override public Object getChild(Object parent, int index) { return model.getChild(parent, index); }
    @Override public int getChildCount(Object parent) { return model.getChildCount(parent); }
    @Override public boolean isLeaf(Object node) { return model.isLeaf(node); }
    @Override public void valueForPathChanged(TreePath path, Object newValue) { model.valueForPathChanged(path, newValue); }
    @Override public int getIndexOfChild(Object parent, Object child) { return model.getIndexOfChild(parent, child); }
    @Override public void addTreeModelListener(TreeModelListener listener) { model.addTreeModelListener(listener); }
    @Override public void removeTreeModelListener(TreeModelListener listener) { model.removeTreeModelListener(listener); }
    @Override public void dispose() { }

    /** The path to the first node (depth first) equal to the value, or null. */
    @Override public Promise<TreePath> getTreePath(Object value) {
        return accept(path -> value.equals(path.getLastPathComponent()) ? TreeVisitor.Action.INTERRUPT : TreeVisitor.Action.CONTINUE, true);
    }

    /** Visits depth first; the result is the path at which the visitor interrupted, or null. */
    @Override public Promise<TreePath> accept(TreeVisitor visitor, boolean allowLoading) {
        Object root = model.getRoot();
        TreePath found = root == null ? null : visit(new TreePath(root), visitor);
        return new Done<>(found == STOP ? null : found);
    }

    private static final TreePath STOP = new TreePath("stop");

    /** Returns the interrupting path, STOP when siblings are to be skipped, or null to go on. */
    private TreePath visit(TreePath path, TreeVisitor visitor) {
        TreeVisitor.Action action = visitor.visit(path);
        if (action == TreeVisitor.Action.INTERRUPT) return path;
        if (action == TreeVisitor.Action.SKIP_SIBLINGS) return STOP;
        if (action == TreeVisitor.Action.SKIP_CHILDREN) return null;
        Object node = path.getLastPathComponent();
        for (int i = 0; i < model.getChildCount(node); i++) {
            TreePath result = visit(path.pathByAddingChild(model.getChild(node, i)), visitor);
            if (result == STOP) break;
            if (result != null) return result;
        }
        return null;
    }

    @Override public CachedTreePresentation getCachedPresentation() { return cachedPresentation; }

    @Override public void setCachedPresentation(CachedTreePresentation presentation) { cachedPresentation = presentation; }

    private static final class Done<T> implements Promise<T> {
        private final T value;

        Done(T value) { this.value = value; }

        @Override public <R> Promise<R> then(Function<? super T, ? extends R> done) { return new Done<>(done.apply(value)); }
    }
}
