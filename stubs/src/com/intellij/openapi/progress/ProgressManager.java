// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.openapi.progress;

/** The current indicator is per thread; none is set unless the host runner runs work under one. */
public class ProgressManager {
    private static final ProgressManager INSTANCE = new ProgressManager();
    private final ThreadLocal<ProgressIndicator> current = new ThreadLocal<>();

    public static ProgressManager getInstance() { return INSTANCE; }

    public ProgressIndicator getProgressIndicator() { return current.get(); }

    public static void checkCanceled() {
        ProgressIndicator indicator = INSTANCE.current.get();
        if (indicator != null && indicator.isCanceled()) throw new ProcessCanceledException();
    }
}
