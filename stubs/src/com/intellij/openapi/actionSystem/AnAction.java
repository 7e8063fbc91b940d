// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.openapi.actionSystem;

public abstract class AnAction {
    private final Presentation templatePresentation = new Presentation();

    protected AnAction() { }

    public abstract void actionPerformed(AnActionEvent event);

    public void update(AnActionEvent event) { }

    public ActionUpdateThread getActionUpdateThread() { return ActionUpdateThread.EDT; }

    public final Presentation getTemplatePresentation() { return templatePresentation; }
}
