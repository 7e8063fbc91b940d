// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.openapi.editor;

/** Zero-based line and column. */
public class LogicalPosition {
    public final int line;
    public final int column;

    public LogicalPosition(int line, int column) { this.line = line; this.column = column; }
}
