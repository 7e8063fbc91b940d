// Stand-in for the Rider API (host IDE not available here): only the members the Nool plug-in calls.
package com.jetbrains.rider.projectView.views;

import com.intellij.openapi.actionSystem.DataKey;

/** Data keys of Rider's Solution view. */
public final class SolutionViewDataKeys {
    /** Present in the data context of the Solution view tree. */
    public static final DataKey<Object> SOLUTION_VIEW = DataKey.create("SolutionView");

    private SolutionViewDataKeys() { }
}
