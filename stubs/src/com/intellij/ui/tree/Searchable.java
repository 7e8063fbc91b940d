// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.ui.tree;

import org.jetbrains.concurrency.Promise;

import javax.swing.tree.TreePath;

public interface Searchable {
    Promise<TreePath> getTreePath(Object value);
}
