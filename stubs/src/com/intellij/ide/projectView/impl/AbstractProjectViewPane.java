// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.ide.projectView.impl;

import com.intellij.openapi.project.Project;

import javax.swing.JTree;

/** A pane of the project view, with an id and a tree. */
public abstract class AbstractProjectViewPane {
    protected final Project myProject;

    protected AbstractProjectViewPane(Project project) { this.myProject = project; }

    public abstract String getId();

    public abstract JTree getTree();
}
