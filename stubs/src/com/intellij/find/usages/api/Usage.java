// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.find.usages.api;

/** One result of a usage search. */
public interface Usage {
}
