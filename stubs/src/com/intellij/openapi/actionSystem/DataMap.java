// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.openapi.actionSystem;

/** Data available to a lazy value of a UiDataRule. */
public interface DataMap {
    <T> T get(DataKey<T> key);
}
