// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.ui.tree;

import org.jetbrains.concurrency.Promise;

import javax.swing.tree.TreePath;

public interface TreeVisitor {
    enum Action { CONTINUE, INTERRUPT, SKIP_CHILDREN, SKIP_SIBLINGS }

    enum VisitThread { EDT, BGT }

    Action visit(TreePath path);

    default VisitThread visitThread() { return VisitThread.EDT; }

    interface LoadingAwareAcceptor {
        Promise<TreePath> accept(TreeVisitor visitor, boolean allowLoading);
    }
}
