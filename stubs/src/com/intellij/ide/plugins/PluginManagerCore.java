// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginId;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PluginManagerCore {
    private static final Map<PluginId, IdeaPluginDescriptor> PLUGINS = new ConcurrentHashMap<>();
    private PluginManagerCore() { }

    /** Registration entry point for the host runner. */
    public static void register(PluginId id, IdeaPluginDescriptor descriptor) { PLUGINS.put(id, descriptor); }

    public static IdeaPluginDescriptor getPlugin(PluginId id) { return PLUGINS.get(id); }
}
