// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Editor;

public class CaretEvent {
    private final Editor editor;

    public CaretEvent(Editor editor) { this.editor = editor; }

    public Editor getEditor() { return editor; }
}
