// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.ide.util.treeView;

/** A tree node wrapping a value. */
public abstract class AbstractTreeNode<T> {
    private final T value;

    protected AbstractTreeNode(T value) { this.value = value; }

    public final T getValue() { return value; }
}
