// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.find.usages.api;

import com.intellij.util.Query;

/** Contributes usages to a search (searcher forKey="com.intellij.usageSearcher"). */
public interface UsageSearcher {
    /** A query over the usages this searcher finds, or null when it has none for the target. */
    Query<? extends Usage> collectSearchRequest(UsageSearchParameters parameters);
}
