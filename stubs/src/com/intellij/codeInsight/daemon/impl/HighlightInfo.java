// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.codeInsight.daemon.impl;

/** A highlighting result; the plug-in reads only its description. */
public class HighlightInfo {
    private final String description;

    public HighlightInfo(String description) { this.description = description; }

    public String getDescription() { return description; }

    @Override public String toString() { return description; }
}
