// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

import javax.swing.JFrame;

/** No project windows exist in this stand-in, so no project has a frame. */
public class WindowManager {
    private static final WindowManager INSTANCE = new WindowManager();

    public static WindowManager getInstance() { return INSTANCE; }

    public JFrame getFrame(Project project) { return null; }
}
