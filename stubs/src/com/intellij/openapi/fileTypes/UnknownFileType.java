// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.openapi.fileTypes;

import javax.swing.Icon;

/** The type of files whose extension has no registered file type. */
public final class UnknownFileType implements FileType {
    public static final FileType INSTANCE = new UnknownFileType();

    private UnknownFileType() { }

    @Override public String getName() { return "UNKNOWN"; }
    @Override public String getDescription() { return "Unknown"; }
    @Override public String getDefaultExtension() { return ""; }
    @Override public Icon getIcon() { return null; }
}
