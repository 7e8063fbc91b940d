// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.editor.event.EditorMouseEvent;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.editor.highlighter.EditorHighlighter;
import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import javax.swing.JComponent;
import javax.swing.JPanel;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

/** A text editor over a document; created by EditorFactory.createEditor. Layout uses a fixed 8x16 pixel cell. */
public class EditorImpl implements EditorEx {
    static final int CHAR_WIDTH = 8;
    static final int LINE_HEIGHT = 16;

    private final Document document;
    private final Project project;
    private final VirtualFile file;
    private final CaretModel caretModel = new CaretModel(this);
    private final MarkupModel markupModel = new MarkupModel();
    private final JPanel component = new JPanel();
    private volatile boolean disposed;

    public EditorImpl(Document document, Project project, VirtualFile file) {
        this.document = document;
        this.project = project;
        this.file = file;
        component.putClientProperty(CommonDataKeys.EDITOR, this);
        component.addMouseMotionListener(new MouseMotionAdapter() {
            @Override public void mouseMoved(MouseEvent e) {
                EditorFactory.getInstance().getEventMulticaster().mouseMoved(new EditorMouseEvent(EditorImpl.this, e));
            }
        });
    }

    /** Called by EditorFactory.releaseEditor. */
    public void release() { disposed = true; }

    @Override public Document getDocument() { return document; }
    @Override public Project getProject() { return project; }
    @Override public VirtualFile getVirtualFile() { return file; }
    @Override public CaretModel getCaretModel() { return caretModel; }
    @Override public MarkupModel getMarkupModel() { return markupModel; }
    @Override public JComponent getContentComponent() { return component; }
    /**
     * The same panel serves as both components in this stub, unlike IntelliJ, where the content
     * component sits inside the editor's outer component.
     */
    @Override public JComponent getComponent() { return component; }
    @Override public boolean isDisposed() { return disposed; }

    @Override public LogicalPosition xyToLogicalPosition(Point point) {
        return new LogicalPosition(Math.max(0, point.y / LINE_HEIGHT), Math.max(0, point.x / CHAR_WIDTH));
    }

    @Override public int logicalPositionToOffset(LogicalPosition position) {
        int line = Math.min(Math.max(position.line, 0), document.getLineCount() - 1);
        int start = document.getLineStartOffset(line);
        return Math.min(start + Math.max(position.column, 0), document.getLineEndOffset(line));
    }

    /** Highlights with the syntax highlighter registered for the language of the file's type. */
    @Override public EditorHighlighter getHighlighter() {
        // This stub builds a new highlighter on every call, unlike IntelliJ, whose editor returns
        // the one highlighter installed on it.
        FileType type = file == null || file.getExtension() == null ? null : FileTypeManager.getInstance().getFileTypeByExtension(file.getExtension());
        return new EditorHighlighter(type instanceof LanguageFileType
            ? SyntaxHighlighterFactory.getSyntaxHighlighter(((LanguageFileType) type).getLanguage(), project, file)
            : null, document);
    }

    @Override public String toString() { return "Editor[" + (file == null ? "no file" : file.getPath()) + "]"; }
}
