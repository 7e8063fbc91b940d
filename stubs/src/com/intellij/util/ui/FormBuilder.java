// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.util.ui;

import javax.swing.JComponent;
import javax.swing.JPanel;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

/** Rows laid out top to bottom in a two-column GridBagLayout. */
public class FormBuilder {
    private final JPanel panel = new JPanel(new GridBagLayout());
    private int row;

    public static FormBuilder createFormBuilder() { return new FormBuilder(); }

    public FormBuilder addComponent(JComponent component) {
        panel.add(component, constraints(0, 2, 0, 0));
        row++;
        return this;
    }

    public FormBuilder addLabeledComponent(JComponent label, JComponent component, int topInset, boolean labelOnTop) {
        if (labelOnTop) {
            panel.add(label, constraints(0, 2, topInset, 0));
            row++;
            panel.add(component, constraints(0, 2, 0, 0));
        } else {
            panel.add(label, constraints(0, 1, topInset, 0));
            // The component gets a left inset of 0, so it sits directly against its label. The
            // IntelliJ FormBuilder instead puts a horizontal gap between a label and its
            // component.
            GridBagConstraints c = constraints(1, 1, topInset, 0);
            c.weightx = 1;
            panel.add(component, c);
        }
        row++;
        return this;
    }

    public FormBuilder addComponentFillVertically(JComponent component, int topInset) {
        GridBagConstraints c = constraints(0, 2, topInset, 0);
        c.weighty = 1;
        c.fill = GridBagConstraints.BOTH;
        panel.add(component, c);
        row++;
        return this;
    }

    public JPanel getPanel() { return panel; }

    private GridBagConstraints constraints(int column, int width, int top, int left) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = column;
        c.gridy = row;
        c.gridwidth = width;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(top, left, 0, 0);
        return c;
    }
}
