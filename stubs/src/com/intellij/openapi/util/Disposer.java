// Stand-in for the IntelliJ Platform API (host IDE not available here): the host's parent-child disposal, used by the stand-in itself.
package com.intellij.openapi.util;

import com.intellij.openapi.Disposable;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/** Children registered under a parent are disposed, last first, when the parent is. */
public final class Disposer {
    private static final Map<Disposable, List<Disposable>> CHILDREN = new IdentityHashMap<>();

    private Disposer() { }

    public static void register(Disposable parent, Disposable child) {
        synchronized (CHILDREN) { CHILDREN.computeIfAbsent(parent, p -> new ArrayList<>()).add(child); }
    }

    public static void dispose(Disposable disposable) {
        List<Disposable> children;
        synchronized (CHILDREN) { children = CHILDREN.remove(disposable); }
        if (children != null) for (int i = children.size() - 1; i >= 0; i--) dispose(children.get(i));
        disposable.dispose();
    }
}
