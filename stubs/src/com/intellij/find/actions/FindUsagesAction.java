// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.find.actions;

import com.intellij.find.usages.api.SearchTarget;
import com.intellij.openapi.actionSystem.DataKey;

import java.util.List;

/** Find Usages; only its data key is used here. */
public final class FindUsagesAction {
    /** The targets Find Usages searches for, supplied through the data context. */
    public static final DataKey<List<SearchTarget>> SEARCH_TARGETS = DataKey.create("search.targets");

    private FindUsagesAction() { }
}
