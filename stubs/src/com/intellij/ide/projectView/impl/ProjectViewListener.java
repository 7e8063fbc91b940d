// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.ide.projectView.impl;

import com.intellij.util.messages.Topic;

/** Published on the project message bus by ProjectView. */
public interface ProjectViewListener {
    Topic<ProjectViewListener> TOPIC = new Topic<>("project view events", ProjectViewListener.class);

    default void initCompleted() { }

    default void paneShown(AbstractProjectViewPane current, AbstractProjectViewPane previous) { }

    default void paneUpdateScheduled(AbstractProjectViewPane pane) { }
}
