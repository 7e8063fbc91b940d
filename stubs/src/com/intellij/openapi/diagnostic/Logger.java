// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.openapi.diagnostic;

import java.time.Instant;

/** Writes to stderr; debug output is on when the system property idea.debug.log is "true". */
public class Logger {
    private final String category;
    private Logger(String category) { this.category = category; }

    public static Logger getInstance(Class<?> owner) { return new Logger("#" + owner.getName()); }
    public static Logger getInstance(String category) { return new Logger(category); }

    public boolean isDebugEnabled() { return Boolean.getBoolean("idea.debug.log"); }

    public void debug(String message) { if (isDebugEnabled()) write("DEBUG", message, null); }
    public void debug(String message, Throwable t) { if (isDebugEnabled()) write("DEBUG", message, t); }
    public void info(String message) { write("INFO", message, null); }
    public void info(String message, Throwable t) { write("INFO", message, t); }
    public void warn(String message) { write("WARN", message, null); }
    public void warn(String message, Throwable t) { write("WARN", message, t); }
    public void error(String message) { write("ERROR", message, null); }
    public void error(String message, Throwable t) { write("ERROR", message, t); }

    private void write(String level, String message, Throwable t) {
        synchronized (System.err) {
            System.err.println(Instant.now() + " " + level + " - " + category + " - " + message);
            if (t != null) t.printStackTrace(System.err);
        }
    }
}
