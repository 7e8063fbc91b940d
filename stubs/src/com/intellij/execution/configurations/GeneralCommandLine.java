// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.execution.configurations;

import com.intellij.execution.ExecutionException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Builds a ProcessBuilder from the command, extra environment and working directory. */
public class GeneralCommandLine {
    private final List<String> command = new ArrayList<>();
    private final Map<String, String> environment = new LinkedHashMap<>();
    private File workDirectory;

    public GeneralCommandLine(String... command) { this.command.addAll(List.of(command)); }

    public GeneralCommandLine withEnvironment(String key, String value) { environment.put(key, value); return this; }

    public GeneralCommandLine withWorkDirectory(File directory) { workDirectory = directory; return this; }

    public Process createProcess() throws ExecutionException {
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.environment().putAll(environment);
        if (workDirectory != null) builder.directory(workDirectory);
        try {
            return builder.start();
        } catch (IOException e) {
            throw new ExecutionException("Cannot start " + String.join(" ", command), e);
        }
    }
}
