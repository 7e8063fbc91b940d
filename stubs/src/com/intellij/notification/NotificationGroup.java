// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.notification;

public class NotificationGroup {
    private final String id;

    NotificationGroup(String id) { this.id = id; }

    public String getDisplayId() { return id; }

    public Notification createNotification(String content, NotificationType type) { return new Notification(id, "", content, type); }

    public Notification createNotification(String title, String content, NotificationType type) { return new Notification(id, title, content, type); }
}
