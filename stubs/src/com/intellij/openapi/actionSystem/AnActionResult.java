// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.openapi.actionSystem;

/** Outcome of ActionUtil.performAction. */
public final class AnActionResult {
    public static final AnActionResult PERFORMED = new AnActionResult("performed", null);
    public static final AnActionResult IGNORED = new AnActionResult("ignored (disabled)", null);

    private final String description;
    private final Throwable failureCause;

    private AnActionResult(String description, Throwable failureCause) {
        this.description = description;
        this.failureCause = failureCause;
    }

    public static AnActionResult failed(Throwable cause) { return new AnActionResult("failed: " + cause, cause); }

    public boolean isPerformed() { return this == PERFORMED; }

    public Throwable getFailureCause() { return failureCause; }

    @Override public String toString() { return description; }
}
