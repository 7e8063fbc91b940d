// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.openapi.actionSystem.impl;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataKey;

import java.util.HashMap;
import java.util.Map;

/** A map of values (an explicit null hides the parent's value) over an optional parent context. */
public final class SimpleDataContext implements DataContext {
    private final Map<DataKey<?>, Object> values;
    private final DataContext parent;

    private SimpleDataContext(Map<DataKey<?>, Object> values, DataContext parent) {
        this.values = values;
        this.parent = parent;
    }

    public static Builder builder() { return new Builder(); }

    @SuppressWarnings("unchecked")
    @Override public <T> T getData(DataKey<T> key) {
        if (values.containsKey(key)) return (T) values.get(key);
        return parent == null ? null : parent.getData(key);
    }

    public static final class Builder {
        private final Map<DataKey<?>, Object> values = new HashMap<>();
        private DataContext parent;

        private Builder() { }

        public Builder setParent(DataContext parent) { this.parent = parent; return this; }

        /** A null value is ignored. */
        public <T> Builder add(DataKey<T> key, T value) {
            if (value != null) values.put(key, value);
            return this;
        }

        public Builder addNull(DataKey<?> key) { values.put(key, null); return this; }

        public DataContext build() { return new SimpleDataContext(new HashMap<>(values), parent); }
    }
}
