// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;

import javax.swing.JComponent;
import javax.swing.JTextArea;
import java.awt.Component;
import java.awt.Container;

/** No window here: init builds the center panel, show prints the title and any text areas to stderr. */
public abstract class DialogWrapper {
    private final Project project;
    private String title = "";
    private JComponent centerPanel;

    protected DialogWrapper(Project project) { this.project = project; }

    protected abstract JComponent createCenterPanel();

    protected void init() { centerPanel = createCenterPanel(); }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public void show() {
        StringBuilder out = new StringBuilder("[dialog] ").append(title).append('\n');
        if (centerPanel != null) appendText(centerPanel, out);
        System.err.print(out);
    }

    private static void appendText(Component component, StringBuilder out) {
        if (component instanceof JTextArea) out.append(((JTextArea) component).getText()).append('\n');
        if (component instanceof Container) for (Component child : ((Container) component).getComponents()) appendText(child, out);
    }
}
