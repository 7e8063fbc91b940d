// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.openapi.actionSystem.ex;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.AnActionResult;

public final class ActionUtil {
    private ActionUtil() { }

    /** Runs the action's update; returns whether it left the action enabled. */
    public static boolean updateAction(AnAction action, AnActionEvent event) {
        action.update(event);
        return event.getPresentation().isEnabled();
    }

    /** Updates the action and, when it stays enabled, performs it. */
    public static AnActionResult performAction(AnAction action, AnActionEvent event) {
        if (!updateAction(action, event)) return AnActionResult.IGNORED;
        try {
            action.actionPerformed(event);
            return AnActionResult.PERFORMED;
        } catch (RuntimeException e) {
            return AnActionResult.failed(e);
        }
    }
}
