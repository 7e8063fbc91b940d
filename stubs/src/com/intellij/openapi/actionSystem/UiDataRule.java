// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.openapi.actionSystem;

/** Adds data to UI data contexts (see com.intellij.ide.DataManager.registerUiDataRule). */
public interface UiDataRule {
    void uiDataSnapshot(DataSink sink, DataSnapshot snapshot);
}
