// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.ide.util.treeView;

/** Saved tree presentation, shown before the real model has loaded; opaque here. */
public class CachedTreePresentation {
}
