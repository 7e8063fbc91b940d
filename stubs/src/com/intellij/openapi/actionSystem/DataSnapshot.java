// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.openapi.actionSystem;

/** Data of the UI component a UiDataRule is applied to. */
public interface DataSnapshot {
    <T> T get(DataKey<T> key);
}
