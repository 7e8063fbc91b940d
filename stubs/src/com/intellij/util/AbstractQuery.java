// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class AbstractQuery<T> implements Query<T> {
    protected abstract boolean processResults(Processor<? super T> consumer);

    @Override public boolean forEach(Processor<? super T> consumer) { return processResults(consumer); }

    @Override public Collection<T> findAll() {
        List<T> results = new ArrayList<>();
        processResults(result -> { results.add(result); return true; });
        return results;
    }
}
