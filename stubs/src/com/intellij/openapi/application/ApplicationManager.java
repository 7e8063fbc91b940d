// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.openapi.application;

public final class ApplicationManager {
    private static final Application APPLICATION = new Application();
    private ApplicationManager() { }
    public static Application getApplication() { return APPLICATION; }
}
