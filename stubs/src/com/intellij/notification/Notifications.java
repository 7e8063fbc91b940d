// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.notification;

import com.intellij.openapi.project.Project;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Every notification shown, in order, for a host runner to inspect. */
public final class Notifications {
    private static final List<Notification> RECORDED = new CopyOnWriteArrayList<>();

    private Notifications() { }

    static void record(Notification notification, Project project) {
        RECORDED.add(notification);
        System.err.println("[notification] " + notification + (project == null ? "" : " (project " + project.getBasePath() + ")"));
    }

    public static List<Notification> recorded() { return List.copyOf(RECORDED); }
}
