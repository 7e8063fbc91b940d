// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.usages;

/** What a usage view shows usages of. */
public interface UsageTarget {
    UsageTarget[] EMPTY_ARRAY = new UsageTarget[0];

    /** Searches the usages of this target and shows them. */
    void findUsages();
}
