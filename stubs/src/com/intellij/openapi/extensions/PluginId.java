// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.openapi.extensions;

public final class PluginId {
    private final String idString;
    private PluginId(String idString) { this.idString = idString; }

    public static PluginId getId(String idString) { return new PluginId(idString); }

    public String getIdString() { return idString; }

    @Override public boolean equals(Object o) { return o instanceof PluginId && ((PluginId) o).idString.equals(idString); }
    @Override public int hashCode() { return idString.hashCode(); }
    @Override public String toString() { return idString; }
}
