// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.psi.search;

import com.intellij.openapi.vfs.VirtualFile;

import java.util.function.Predicate;

/** The files a search covers. */
public class SearchScope {
    private final Predicate<VirtualFile> files;

    public SearchScope(Predicate<VirtualFile> files) { this.files = files; }

    public boolean contains(VirtualFile file) { return file != null && files.test(file); }
}
