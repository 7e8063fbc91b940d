// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.vfs.VirtualFile;

public class FileEditorManagerEvent {
    private final FileEditorManager manager;
    private final VirtualFile oldFile;
    private final VirtualFile newFile;

    public FileEditorManagerEvent(FileEditorManager manager, VirtualFile oldFile, VirtualFile newFile) {
        this.manager = manager;
        this.oldFile = oldFile;
        this.newFile = newFile;
    }

    public FileEditorManager getManager() { return manager; }
    public VirtualFile getOldFile() { return oldFile; }
    public VirtualFile getNewFile() { return newFile; }
}
