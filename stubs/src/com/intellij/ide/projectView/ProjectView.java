// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.ide.projectView;

import com.intellij.ide.projectView.impl.AbstractProjectViewPane;
import com.intellij.ide.projectView.impl.ProjectViewListener;
import com.intellij.openapi.project.Project;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The project's view panes by id; a pane added here is announced as shown. */
public class ProjectView {
    private final Project project;
    private final Map<String, AbstractProjectViewPane> panes = new ConcurrentHashMap<>();

    public ProjectView(Project project) { this.project = project; }

    public static ProjectView getInstance(Project project) { return project.getService(ProjectView.class); }

    /** Entry point for the host runner (panes come from plugin.xml projectViewPane in the IDE). */
    public void addProjectPane(AbstractProjectViewPane pane) {
        AbstractProjectViewPane previous = panes.put(pane.getId(), pane);
        project.getMessageBus().syncPublisher(ProjectViewListener.TOPIC).paneShown(pane, previous);
    }

    public AbstractProjectViewPane getProjectViewPaneById(String id) { return panes.get(id); }
}
