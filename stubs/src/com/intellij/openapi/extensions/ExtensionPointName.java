// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.openapi.extensions;

import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Extensions of one point, as the host runner registers them from plugin.xml (and the host's own built-ins). */
public final class ExtensionPointName<T> {
    private static final Map<String, List<Object[]>> REGISTERED = new ConcurrentHashMap<>();
    private final String name;

    public ExtensionPointName(String name) { this.name = name; }

    /** Registration entry point for the host runner: one extension, with its language/key attribute or null. */
    public static void register(String pointName, String key, Object extension) {
        REGISTERED.computeIfAbsent(pointName, ignored -> new CopyOnWriteArrayList<>()).add(new Object[] {key, extension});
    }

    @SuppressWarnings("unchecked")
    public List<T> getExtensionList() {
        List<T> result = new ArrayList<>();
        for (Object[] entry : REGISTERED.getOrDefault(name, List.of())) result.add((T) entry[1]);
        return result;
    }

    public List<T> getExtensionList(Project project) { return getExtensionList(); }

    /** Extensions registered for one key (e.g. a language id), for the host's keyed lookups. */
    @SuppressWarnings("unchecked")
    public List<T> forKey(String key) {
        List<T> result = new ArrayList<>();
        for (Object[] entry : REGISTERED.getOrDefault(name, List.of())) {
            if (key.equals(entry[0]) || "any".equals(entry[0])) result.add((T) entry[1]);
        }
        return result;
    }
}
