// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.openapi.actionSystem;

public final class ActionPlaces {
    private ActionPlaces() { }

    public static final String EDITOR_POPUP = "EditorPopup";
    public static final String PROJECT_VIEW_POPUP = "ProjectViewPopup";
}
