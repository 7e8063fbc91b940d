// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.openapi.client;

import com.intellij.openapi.project.Project;

public interface ClientProjectSession {
    Project getProject();
}
