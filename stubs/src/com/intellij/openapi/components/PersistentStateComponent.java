// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.openapi.components;

public interface PersistentStateComponent<T> {
    T getState();
    void loadState(T state);
}
