// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.Disposable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listeners for events of every document and editor. The stand-in Document, CaretModel and editor
 * component call the dispatch methods. A listener is removed when its parent disposable is disposed.
 */
public class EditorEventMulticaster {
    private final List<CaretListener> caretListeners = new CopyOnWriteArrayList<>();
    private final List<DocumentListener> documentListeners = new CopyOnWriteArrayList<>();
    private final List<EditorMouseMotionListener> mouseMotionListeners = new CopyOnWriteArrayList<>();

    public void addCaretListener(CaretListener listener, Disposable parentDisposable) { caretListeners.add(listener); Disposer.register(parentDisposable, () -> caretListeners.remove(listener)); }

    public void addDocumentListener(DocumentListener listener, Disposable parentDisposable) { documentListeners.add(listener); Disposer.register(parentDisposable, () -> documentListeners.remove(listener)); }

    public void addEditorMouseMotionListener(EditorMouseMotionListener listener, Disposable parentDisposable) { mouseMotionListeners.add(listener); Disposer.register(parentDisposable, () -> mouseMotionListeners.remove(listener)); }

    public void caretPositionChanged(CaretEvent event) { for (CaretListener l : caretListeners) l.caretPositionChanged(event); }

    public void documentChanged(DocumentEvent event) { for (DocumentListener l : documentListeners) l.documentChanged(event); }

    public void mouseMoved(EditorMouseEvent event) { for (EditorMouseMotionListener l : mouseMotionListeners) l.mouseMoved(event); }
}
