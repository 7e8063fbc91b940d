// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.openapi.vfs;

import com.intellij.openapi.util.UserDataHolderBase;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** A file of the local file system, wrapping a java.nio.file.Path. Instances come from LocalFileSystem. */
public class VirtualFile extends UserDataHolderBase {
    private final Path path;
    private volatile long stamp;
    private byte[] content;
    private long contentStamp;

    VirtualFile(Path path) {
        this.path = path;
        this.stamp = diskStamp();
    }

    long diskStamp() {
        try { return Files.getLastModifiedTime(path).toMillis(); } catch (IOException e) { return -1; }
    }

    void setModificationStamp(long stamp) { this.stamp = stamp; }

    public String getPath() { return path.toString().replace('\\', '/'); }

    public String getUrl() { return "file://" + getPath(); }

    public String getName() { Path name = path.getFileName(); return name == null ? getPath() : name.toString(); }

    public String getExtension() {
        String name = getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? null : name.substring(dot + 1);
    }

    public com.intellij.openapi.fileTypes.FileType getFileType() {
        String extension = getExtension();
        return com.intellij.openapi.fileTypes.FileTypeManager.getInstance().getFileTypeByExtension(extension == null ? "" : extension);
    }

    public boolean isValid() { return Files.exists(path); }

    public boolean isDirectory() { return Files.isDirectory(path); }

    public boolean isInLocalFileSystem() { return true; }

    public VirtualFile getParent() {
        Path parent = path.getParent();
        return parent == null ? null : LocalFileSystem.getInstance().findFileByNioFile(parent);
    }

    public Path toNioPath() { return path; }

    public long getModificationStamp() { return stamp; }

    public long getLength() {
        try { return Files.size(path); } catch (IOException e) { return 0; }
    }

    /** The content as of the last refresh (read once, then kept until a refresh sees the file changed on disk). */
    public synchronized byte[] contentsToByteArray() throws IOException {
        if (content == null || contentStamp != stamp) {
            content = Files.readAllBytes(path);
            contentStamp = stamp;
        }
        return content.clone();
    }

    /** Writes through the file system: disk, kept content and stamp change together. */
    public synchronized void setBinaryContent(byte[] bytes) throws IOException {
        Files.write(path, bytes);
        content = bytes.clone();
        stamp = contentStamp = diskStamp();
    }

    @Override public String toString() { return "file://" + getPath(); }
}
