// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.openapi.vfs;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.vfs.newvfs.BulkFileListener;
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** One VirtualFile per normalized absolute path; refresh compares disk timestamps and fires content-change events. */
public class LocalFileSystem {
    private static final LocalFileSystem INSTANCE = new LocalFileSystem();
    private final Map<Path, VirtualFile> files = new ConcurrentHashMap<>();

    public static LocalFileSystem getInstance() { return INSTANCE; }

    public VirtualFile findFileByPath(String path) {
        try {
            return findFileByNioFile(Path.of(path));
        } catch (InvalidPathException e) {
            return null;
        }
    }

    public VirtualFile findFileByNioFile(Path path) {
        Path normalized = path.toAbsolutePath().normalize();
        if (!Files.exists(normalized)) return null;
        return files.computeIfAbsent(normalized, VirtualFile::new);
    }

    public VirtualFile refreshAndFindFileByPath(String path) {
        VirtualFile file = findFileByPath(path);
        if (file != null) refresh(file);
        return file;
    }

    public VirtualFile refreshAndFindFileByNioFile(Path path) {
        VirtualFile file = findFileByNioFile(path);
        if (file != null) refresh(file);
        return file;
    }

    /**
     * Only a changed timestamp on this one file is detected, and only a content-change event is
     * fired; the IDE's refresh also finds created and deleted files and reports them as their own
     * events, which this stub never does.
     */
    private void refresh(VirtualFile file) {
        long onDisk = file.diskStamp();
        if (onDisk == file.getModificationStamp()) return;
        List<VFileEvent> events = List.of(new VFileContentChangeEvent(file));
        List<AsyncFileListener.ChangeApplier> appliers = new ArrayList<>();
        for (AsyncFileListener listener : VirtualFileManager.asyncListeners()) {
            AsyncFileListener.ChangeApplier applier = listener.prepareChange(events);
            if (applier != null) appliers.add(applier);
        }
        BulkFileListener publisher = ApplicationManager.getApplication().getMessageBus().syncPublisher(VirtualFileManager.VFS_CHANGES);
        appliers.forEach(AsyncFileListener.ChangeApplier::beforeVfsChange);
        publisher.before(events);
        file.setModificationStamp(onDisk);
        appliers.forEach(AsyncFileListener.ChangeApplier::afterVfsChange);
        publisher.after(events);
    }
}
