// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.find.usages.api;

/** Describes a usage search for a target. */
public interface UsageHandler {
    /** The text that describes the search, e.g. in the usage view title. */
    String getSearchString(UsageOptions options);

    /** A handler with no options whose search string is the given text. */
    static UsageHandler createEmptyUsageHandler(String searchString) {
        return options -> searchString;
    }
}
