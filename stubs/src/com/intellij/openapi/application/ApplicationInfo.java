// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.openapi.application;

public class ApplicationInfo {
    private static final ApplicationInfo INSTANCE = new ApplicationInfo();
    public static ApplicationInfo getInstance() { return INSTANCE; }
    public String getFullVersion() { return System.getProperty("idea.full.version", "stand-in"); }
}
