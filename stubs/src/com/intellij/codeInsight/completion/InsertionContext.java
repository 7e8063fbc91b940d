// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.codeInsight.completion;

import com.intellij.openapi.editor.Document;

/** The document a lookup string was inserted into, with the start and end offsets of the inserted text. */
public final class InsertionContext {
    private final Document document;
    private final int startOffset;
    private final int tailOffset;

    public InsertionContext(Document document, int startOffset, int tailOffset) {
        this.document = document;
        this.startOffset = startOffset;
        this.tailOffset = tailOffset;
    }

    public Document getDocument() {
        return document;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public int getTailOffset() {
        return tailOffset;
    }
}
