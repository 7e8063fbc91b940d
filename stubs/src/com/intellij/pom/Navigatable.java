// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.pom;

public interface Navigatable {
    void navigate(boolean requestFocus);
}
