// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import javax.swing.JComponent;
import java.awt.Point;

public interface Editor {
    Document getDocument();

    Project getProject();

    VirtualFile getVirtualFile();

    CaretModel getCaretModel();

    MarkupModel getMarkupModel();

    JComponent getContentComponent();

    JComponent getComponent();

    boolean isDisposed();

    LogicalPosition xyToLogicalPosition(Point point);

    int logicalPositionToOffset(LogicalPosition position);
}
