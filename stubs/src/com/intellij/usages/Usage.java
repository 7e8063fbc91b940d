// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.usages;

/** One entry of a usage view. */
public interface Usage {
    UsagePresentation getPresentation();
}
