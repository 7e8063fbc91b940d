// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.openapi.vfs;

import com.intellij.openapi.vfs.newvfs.BulkFileListener;
import com.intellij.util.messages.Topic;

import java.net.URI;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VirtualFileManager {
    public static final Topic<BulkFileListener> VFS_CHANGES = new Topic<>("VFS changes", BulkFileListener.class);

    private static final VirtualFileManager INSTANCE = new VirtualFileManager();
    private static final List<AsyncFileListener> ASYNC_LISTENERS = new CopyOnWriteArrayList<>();

    public static VirtualFileManager getInstance() { return INSTANCE; }

    /** Registration entry point for the host runner (plugin.xml vfs.asyncListener). */
    public static void register(AsyncFileListener listener) { ASYNC_LISTENERS.add(listener); }

    static List<AsyncFileListener> asyncListeners() { return ASYNC_LISTENERS; }

    /** Accepts file: URLs, both IDE style (file://path) and URI style (file:///c%3A/...). */
    public VirtualFile findFileByUrl(String url) {
        if (url == null || !url.startsWith("file:")) return null;
        try {
            return LocalFileSystem.getInstance().findFileByNioFile(Path.of(URI.create(url)));
        } catch (IllegalArgumentException | java.nio.file.FileSystemNotFoundException e) {
            String path = url.substring("file:".length());
            while (path.startsWith("//")) path = path.substring(1);
            if (path.matches("/[A-Za-z]:.*")) path = path.substring(1);
            return LocalFileSystem.getInstance().findFileByPath(path);
        }
    }
}
