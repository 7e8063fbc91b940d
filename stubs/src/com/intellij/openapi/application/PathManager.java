// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.openapi.application;

import java.nio.file.Path;

public final class PathManager {
    private PathManager() { }
    /** The log folder: system property idea.log.path, else ./log under the working directory. */
    public static String getLogPath() {
        return System.getProperty("idea.log.path", Path.of("log").toAbsolutePath().toString());
    }
}
