// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;

import java.awt.event.InputEvent;

public class AnActionEvent {
    private final DataContext dataContext;
    private final Presentation presentation;
    private final String place;
    private final ActionUiKind uiKind;
    private final InputEvent inputEvent;

    private AnActionEvent(DataContext dataContext, Presentation presentation, String place, ActionUiKind uiKind, InputEvent inputEvent) {
        this.dataContext = dataContext;
        this.presentation = presentation;
        this.place = place;
        this.uiKind = uiKind;
        this.inputEvent = inputEvent;
    }

    /**
     * The action is unused and a null presentation stays null, whereas the platform substitutes a
     * copy of the action's template presentation.
     */
    public static AnActionEvent createEvent(AnAction action, DataContext dataContext, Presentation presentation,
                                            String place, ActionUiKind uiKind, InputEvent inputEvent) {
        return new AnActionEvent(dataContext, presentation, place, uiKind, inputEvent);
    }

    public Project getProject() { return dataContext.getData(CommonDataKeys.PROJECT); }

    public <T> T getData(DataKey<T> key) { return dataContext.getData(key); }

    public DataContext getDataContext() { return dataContext; }

    public Presentation getPresentation() { return presentation; }

    public String getPlace() { return place; }
}
