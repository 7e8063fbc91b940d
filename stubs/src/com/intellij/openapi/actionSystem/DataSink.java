// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.openapi.actionSystem;

import java.util.function.Function;

public interface DataSink {
    /** Supplies a value for the key, computed only when someone asks for it; null means no value. */
    <T> void lazyValue(DataKey<T> key, Function<DataMap, T> data);
}
