// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;

public class VFileContentChangeEvent extends VFileEvent {
    private final VirtualFile file;

    public VFileContentChangeEvent(VirtualFile file) { this.file = file; }

    @Override public VirtualFile getFile() { return file; }

    /** Events here come from refreshes that found the file changed on disk, never from saving a document. */
    public boolean isFromSave() { return false; }
}
