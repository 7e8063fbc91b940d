// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.ide.plugins;

import java.nio.file.Path;

public class IdeaPluginDescriptor {
    private final String version;
    private final Path pluginPath;

    public IdeaPluginDescriptor(String version, Path pluginPath) { this.version = version; this.pluginPath = pluginPath; }

    public String getVersion() { return version; }
    public Path getPluginPath() { return pluginPath; }
}
