// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.openapi.actionSystem;

/** The kind of UI an action event comes from. */
public interface ActionUiKind {
    ActionUiKind NONE = new ActionUiKind() {
        @Override public String toString() { return "NONE"; }
    };
}
