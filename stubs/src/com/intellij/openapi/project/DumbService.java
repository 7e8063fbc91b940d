// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.openapi.project;

/** The stand-in host never indexes, so it is never in dumb mode. */
public class DumbService {
    private final Project project;
    private DumbService(Project project) { this.project = project; }

    public static DumbService getInstance(Project project) { return project.getService(DumbService.class); }

    public boolean isUsableInCurrentContext(Object object) { return !project.isDisposed(); }
}
