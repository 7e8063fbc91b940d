// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.find.usages.api;

import com.intellij.psi.search.SearchScope;

/** What to search usages of, and where. */
public final class UsageSearchParameters {
    private final SearchTarget target;
    private final SearchScope searchScope;

    public UsageSearchParameters(SearchTarget target, SearchScope searchScope) {
        this.target = target;
        this.searchScope = searchScope;
    }

    public SearchTarget getTarget() { return target; }

    public SearchScope getSearchScope() { return searchScope; }
}
