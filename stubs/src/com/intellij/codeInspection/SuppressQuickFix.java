// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.codeInspection;

/** A quick fix that suppresses an inspection; the plug-in only hands out empty arrays of them. */
public interface SuppressQuickFix {
}
