// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Document;

public class DocumentEvent {
    private final Document document;

    public DocumentEvent(Document document) { this.document = document; }

    public Document getDocument() { return document; }
}
