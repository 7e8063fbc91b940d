// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.usages.rules;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.usages.Usage;

/** A usage located in a file. */
public interface UsageInFile extends Usage {
    /** The file, or null when it is gone. */
    VirtualFile getFile();

    /** The offset in the file to navigate to. */
    int getNavigationOffset();
}
