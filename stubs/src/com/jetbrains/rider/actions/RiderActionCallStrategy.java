// Stand-in for the Rider API (host IDE not available here): only the members the Nool plug-in calls.
package com.jetbrains.rider.actions;

/** Where Rider runs an action: in the frontend, in the backend, or frontend first with the backend as fallback. */
public enum RiderActionCallStrategy {
    FRONTEND_ONLY("FrontendOnly"),
    FRONTEND_FIRST("FrontendFirst"),
    BACKEND_ONLY("BackendOnly");

    private final String displayName;

    RiderActionCallStrategy(String displayName) { this.displayName = displayName; }

    @Override public String toString() { return displayName; }
}
