// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.openapi.ui;

import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.project.Project;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import java.awt.BorderLayout;

/** A text field with a browse button; without a file chooser here the button does nothing. */
public class TextFieldWithBrowseButton extends JPanel {
    private final JTextField field = new JTextField();
    private final JButton button = new JButton("...");

    public TextFieldWithBrowseButton() {
        super(new BorderLayout());
        add(field, BorderLayout.CENTER);
        add(button, BorderLayout.EAST);
    }

    public String getText() { return field.getText(); }

    public void setText(String text) { field.setText(text); }

    public void addBrowseFolderListener(Project project, FileChooserDescriptor descriptor) {
        button.setToolTipText(descriptor.isChooseFolders() ? "Choose a folder" : "Choose a file");
    }
}
