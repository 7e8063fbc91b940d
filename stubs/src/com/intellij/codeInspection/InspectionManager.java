// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.codeInspection;

import com.intellij.openapi.project.Project;

/** Per-project inspection manager. */
public class InspectionManager {
    private final Project project;

    private InspectionManager(Project project) { this.project = project; }

    public static InspectionManager getInstance(Project project) { return project.getService(InspectionManager.class); }

    public Project getProject() { return project; }
}
