// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.openapi.command;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

public final class WriteCommandAction {
    private WriteCommandAction() { }
    public static void runWriteCommandAction(Project project, Runnable action) {
        ApplicationManager.getApplication().runWriteAction(action);
    }
}
