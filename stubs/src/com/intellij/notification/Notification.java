// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.notification;

import com.intellij.openapi.project.Project;

public class Notification {
    private final String groupId;
    private final String title;
    private final String content;
    private final NotificationType type;

    public Notification(String groupId, String title, String content, NotificationType type) {
        this.groupId = groupId;
        this.title = title;
        this.content = content;
        this.type = type;
    }

    public String getGroupId() { return groupId; }
    public String getTitle() { return title; }
    public String getContent() { return content; }
    public NotificationType getType() { return type; }

    /** Records the notification (see Notifications.recorded) and prints it to stderr. */
    public void notify(Project project) { Notifications.record(this, project); }

    @Override public String toString() {
        return "[" + type + "] " + groupId + ": " + (title.isEmpty() ? "" : title + " - ") + content;
    }
}
