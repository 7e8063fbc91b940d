// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolderBase;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/** Editable text with a modification stamp that grows on every change; listeners hear about each change. */
public class Document extends UserDataHolderBase {
    private static final AtomicLong STAMPS = new AtomicLong();

    private final StringBuilder text;
    private volatile long modificationStamp = STAMPS.incrementAndGet();
    private final List<DocumentListener> listeners = new CopyOnWriteArrayList<>();

    public Document(CharSequence text) { this.text = new StringBuilder(text); }

    public synchronized String getText() { return text.toString(); }

    public synchronized String getText(TextRange range) { return text.substring(range.getStartOffset(), range.getEndOffset()); }

    /** An immutable snapshot of the current text. */
    public CharSequence getCharsSequence() { return getText(); }

    public synchronized int getTextLength() { return text.length(); }

    public long getModificationStamp() { return modificationStamp; }

    /** Lines are separated by '\n'; an empty document has one (empty) line. */
    public synchronized int getLineCount() {
        int lines = 1;
        for (int i = 0; i < text.length(); i++) if (text.charAt(i) == '\n') lines++;
        return lines;
    }

    public synchronized int getLineNumber(int offset) {
        if (offset < 0 || offset > text.length()) throw new IndexOutOfBoundsException("offset " + offset + ", length " + text.length());
        int line = 0;
        for (int i = 0; i < offset; i++) if (text.charAt(i) == '\n') line++;
        return line;
    }

    public synchronized int getLineStartOffset(int line) {
        if (line < 0) throw new IndexOutOfBoundsException("line " + line);
        int offset = 0;
        for (int current = 0; current < line; current++) {
            int newline = text.indexOf("\n", offset);
            if (newline < 0) throw new IndexOutOfBoundsException("line " + line + ", line count " + getLineCount());
            offset = newline + 1;
        }
        return offset;
    }

    /** End of the line's text, before its '\n'. */
    public synchronized int getLineEndOffset(int line) {
        int start = getLineStartOffset(line);
        int newline = text.indexOf("\n", start);
        return newline < 0 ? text.length() : newline;
    }

    public void setText(CharSequence newText) { replace(0, getTextLength(), newText); }

    public void insertString(int offset, CharSequence s) { replace(offset, offset, s); }

    public void deleteString(int startOffset, int endOffset) { replace(startOffset, endOffset, ""); }

    public void replaceString(int startOffset, int endOffset, CharSequence s) { replace(startOffset, endOffset, s); }

    public void addDocumentListener(DocumentListener listener) { listeners.add(listener); }

    /**
     * No write-access check is made, though the platform's document requires write access for
     * every change, and listeners hear only documentChanged, after the edit, through an event that
     * carries no offsets or old and new text.
     */
    private void replace(int start, int end, CharSequence replacement) {
        synchronized (this) {
            if (start < 0 || end > text.length() || start > end) {
                throw new IndexOutOfBoundsException("(" + start + "," + end + "), length " + text.length());
            }
            text.replace(start, end, replacement.toString());
            modificationStamp = STAMPS.incrementAndGet();
        }
        DocumentEvent event = new DocumentEvent(this);
        for (DocumentListener listener : listeners) listener.documentChanged(event);
        EditorFactory.getInstance().getEventMulticaster().documentChanged(event);
    }
}
