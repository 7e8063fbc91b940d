// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.codeInsight.completion;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class CompletionContributor {
    private static final List<CompletionContributor> CONTRIBUTORS = new CopyOnWriteArrayList<>();

    /** Host entry point standing in for the plugin.xml completion.contributor registration. */
    public static void register(CompletionContributor contributor) {
        CONTRIBUTORS.add(contributor);
    }

    public static List<CompletionContributor> registered() {
        return List.copyOf(CONTRIBUTORS);
    }

    public void fillCompletionVariants(CompletionParameters parameters, CompletionResultSet result) {
    }
}
