// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.openapi.project;

import java.util.concurrent.CopyOnWriteArrayList;

public class ProjectManager {
    private static final ProjectManager INSTANCE = new ProjectManager();
    private final CopyOnWriteArrayList<Project> open = new CopyOnWriteArrayList<>();

    public static ProjectManager getInstance() { return INSTANCE; }

    public Project[] getOpenProjects() { return open.toArray(new Project[0]); }

    /** Registration entry point for the host runner. */
    public static void register(Project project) { INSTANCE.open.addIfAbsent(project); }

    void unregister(Project project) { open.remove(project); }
}
