// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.lookup.LookupElement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** Collects lookup elements whose lookup strings start with the prefix; result sets made by withPrefixMatcher share one sink. */
public class CompletionResultSet {
    private final String prefix;
    private final List<LookupElement> sink;
    private final AtomicBoolean stopped;

    public CompletionResultSet(String prefix) {
        this(prefix, new ArrayList<>(), new AtomicBoolean());
    }

    private CompletionResultSet(String prefix, List<LookupElement> sink, AtomicBoolean stopped) {
        this.prefix = prefix;
        this.sink = sink;
        this.stopped = stopped;
    }

    public CompletionResultSet withPrefixMatcher(String prefix) {
        return new CompletionResultSet(prefix, sink, stopped);
    }

    public void addElement(LookupElement element) {
        String lowered = prefix.toLowerCase();
        if (element.getAllLookupStrings().stream().anyMatch(s -> s.toLowerCase().startsWith(lowered))) {
            synchronized (sink) {
                sink.add(element);
            }
        }
    }

    /** Later contributors are not asked once this was called. */
    public void stopHere() {
        stopped.set(true);
    }

    public boolean isStopped() {
        return stopped.get();
    }

    public List<LookupElement> getElements() {
        synchronized (sink) {
            return List.copyOf(sink);
        }
    }
}
