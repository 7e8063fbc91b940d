// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.openapi.application;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class PathManager {
    private PathManager() { }
    /** The log folder, created as the IDE does at start: system property idea.log.path, else nool-host-log in the temp folder. */
    public static String getLogPath() {
        Path path = Path.of(System.getProperty("idea.log.path", Path.of(System.getProperty("java.io.tmpdir"), "nool-host-log").toString()));
        try {
            Files.createDirectories(path);
        } catch (IOException ignored) {
            // left to the caller, as an unwritable log folder
        }
        return path.toString();
    }
}
