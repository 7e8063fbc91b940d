// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Document;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Asked by FileDocumentManager before each save. */
public abstract class FileDocumentSynchronizationVetoer {
    private static final List<FileDocumentSynchronizationVetoer> VETOERS = new CopyOnWriteArrayList<>();

    /** Registration entry point for the host runner (plugin.xml fileDocumentSynchronizationVetoer). */
    public static void register(FileDocumentSynchronizationVetoer vetoer) { VETOERS.add(vetoer); }

    static List<FileDocumentSynchronizationVetoer> registered() { return VETOERS; }

    public boolean maySaveDocument(Document document, boolean isSaveExplicit) { return true; }
}
