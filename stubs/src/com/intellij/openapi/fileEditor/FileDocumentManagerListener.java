// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.messages.Topic;

/** Published on the application message bus by FileDocumentManager. */
public interface FileDocumentManagerListener {
    Topic<FileDocumentManagerListener> TOPIC = new Topic<>("Document load, save and reload events", FileDocumentManagerListener.class);

    default void beforeDocumentSaving(Document document) { }

    default void beforeFileContentReload(VirtualFile file, Document document) { }

    default void fileContentReloaded(VirtualFile file, Document document) { }
}
