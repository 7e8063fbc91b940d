// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.ide.actions;

import com.intellij.openapi.application.PathManager;

/** No file manager to reveal the log in: prints where the log folder is. */
public final class ShowLogAction {
    private ShowLogAction() { }

    public static void showLog() { System.err.println("[log] " + PathManager.getLogPath()); }
}
