// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.usages;

import com.intellij.openapi.actionSystem.DataKey;

import java.util.Set;

/** A shown list of usages. */
public interface UsageView {
    /** The targets a usage search runs for, supplied through the data context. */
    DataKey<UsageTarget[]> USAGE_TARGETS_KEY = DataKey.create("usageTarget");

    /** The usages, in the order they were added. */
    Set<Usage> getUsages();

    int getUsagesCount();

    /** Removes the view from its manager. */
    void close();
}
