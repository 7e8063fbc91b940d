// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.openapi.util;

public final class SystemInfo {
    private SystemInfo() { }
    public static final boolean isWindows = System.getProperty("os.name", "").toLowerCase().startsWith("windows");
}
