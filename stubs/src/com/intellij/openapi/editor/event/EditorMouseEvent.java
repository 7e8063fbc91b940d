// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Editor;

import java.awt.event.MouseEvent;

public class EditorMouseEvent {
    private final Editor editor;
    private final MouseEvent mouseEvent;

    public EditorMouseEvent(Editor editor, MouseEvent mouseEvent) { this.editor = editor; this.mouseEvent = mouseEvent; }

    public Editor getEditor() { return editor; }

    public MouseEvent getMouseEvent() { return mouseEvent; }
}
