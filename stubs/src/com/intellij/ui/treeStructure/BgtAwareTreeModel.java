// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.ui.treeStructure;

import javax.swing.tree.TreeModel;

/** Marks a tree model that may be read on a background thread. */
public interface BgtAwareTreeModel extends TreeModel {
}
