// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.openapi.actionSystem;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A typed data-context key; one instance per name. */
public final class DataKey<T> {
    private static final Map<String, DataKey<?>> KEYS = new ConcurrentHashMap<>();

    private final String name;

    private DataKey(String name) { this.name = name; }

    @SuppressWarnings("unchecked")
    public static <T> DataKey<T> create(String name) { return (DataKey<T>) KEYS.computeIfAbsent(name, DataKey::new); }

    public String getName() { return name; }

    @Override public String toString() { return name; }
}
