// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.event.CaretEvent;

/** The single caret of an editor: an offset kept within the document. */
public class CaretModel {
    private final Editor editor;
    private volatile int offset;

    public CaretModel(Editor editor) { this.editor = editor; }

    public int getOffset() { return Math.min(offset, editor.getDocument().getTextLength()); }

    public void moveToOffset(int newOffset) {
        int clamped = Math.max(0, Math.min(newOffset, editor.getDocument().getTextLength()));
        if (clamped == offset) return;
        offset = clamped;
        EditorFactory.getInstance().getEventMulticaster().caretPositionChanged(new CaretEvent(editor));
    }
}
