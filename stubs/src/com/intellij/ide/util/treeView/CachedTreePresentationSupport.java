// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.ide.util.treeView;

public interface CachedTreePresentationSupport {
    CachedTreePresentation getCachedPresentation();

    void setCachedPresentation(CachedTreePresentation presentation);
}
