// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.openapi.options;

import javax.swing.JComponent;

/** A settings page: the host creates the component, then calls reset, isModified and apply. */
public interface Configurable {
    String getDisplayName();

    JComponent createComponent();

    boolean isModified();

    void apply() throws ConfigurationException;

    default void reset() { }

    default void disposeUIResources() { }

    default JComponent getPreferredFocusedComponent() { return null; }
}
