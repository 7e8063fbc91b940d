// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One Document per VirtualFile, loaded from disk (UTF-8, line separators turned into '\n') on first request.
 * A document is unsaved while its stamp differs from the stamp it had when last loaded or saved.
 */
public class FileDocumentManager {
    private static final FileDocumentManager INSTANCE = new FileDocumentManager();

    private final Map<VirtualFile, Document> documents = new ConcurrentHashMap<>();
    private final Map<Document, VirtualFile> files = Collections.synchronizedMap(new IdentityHashMap<>());
    private final Map<Document, Long> savedStamps = Collections.synchronizedMap(new IdentityHashMap<>());

    public static FileDocumentManager getInstance() { return INSTANCE; }

    public Document getDocument(VirtualFile file) {
        if (file == null) return null;
        if (file.isDirectory() || !file.isValid()) return documents.get(file);
        return documents.computeIfAbsent(file, f -> {
            Document document = new Document(load(f));
            files.put(document, f);
            savedStamps.put(document, document.getModificationStamp());
            return document;
        });
    }

    public Document getCachedDocument(VirtualFile file) { return file == null ? null : documents.get(file); }

    public VirtualFile getFile(Document document) { return files.get(document); }

    public boolean isDocumentUnsaved(Document document) {
        Long saved = savedStamps.get(document);
        return saved != null && saved != document.getModificationStamp();
    }

    public Document[] getUnsavedDocuments() {
        return documents.values().stream().filter(this::isDocumentUnsaved).toArray(Document[]::new);
    }

    /** Asks the vetoers, tells the listeners (beforeDocumentSaving), then writes the text to the file. */
    public void saveDocument(Document document) {
        VirtualFile file = getFile(document);
        if (file == null || !isDocumentUnsaved(document)) return;
        for (FileDocumentSynchronizationVetoer vetoer : FileDocumentSynchronizationVetoer.registered()) {
            if (!vetoer.maySaveDocument(document, true)) return;
        }
        publisher().beforeDocumentSaving(document);
        String text;
        long stamp;
        synchronized (document) {
            text = document.getText();
            stamp = document.getModificationStamp();
        }
        try {
            file.setBinaryContent(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot save " + file.getPath(), e);
        }
        savedStamps.put(document, stamp);
    }

    /** Replaces the text with the file's disk content, telling the listeners before and after. */
    public void reloadFromDisk(Document document) {
        VirtualFile file = getFile(document);
        if (file == null) return;
        publisher().beforeFileContentReload(file, document);
        document.setText(load(file));
        savedStamps.put(document, document.getModificationStamp());
        publisher().fileContentReloaded(file, document);
    }

    private static FileDocumentManagerListener publisher() {
        return ApplicationManager.getApplication().getMessageBus().syncPublisher(FileDocumentManagerListener.TOPIC);
    }

    private static String load(VirtualFile file) {
        try {
            return new String(file.contentsToByteArray(), StandardCharsets.UTF_8).replace("\r\n", "\n").replace('\r', '\n');
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot load " + file.getPath(), e);
        }
    }
}
