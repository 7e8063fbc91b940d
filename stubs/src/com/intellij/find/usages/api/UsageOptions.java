// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.find.usages.api;

/** The options a usage search runs with. */
public final class UsageOptions {
}
