// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.openapi.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserDataHolderBase implements UserDataHolder {
    private final Map<Key<?>, Object> userData = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    @Override public <T> T getUserData(Key<T> key) { return (T) userData.get(key); }

    @Override public <T> void putUserData(Key<T> key, T value) {
        if (value == null) userData.remove(key); else userData.put(key, value);
    }

    /** A snapshot of the current entries. */
    public Map<Key<?>, Object> getUserMap() { return new HashMap<>(userData); }
}
