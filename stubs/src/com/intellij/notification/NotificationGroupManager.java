// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.notification;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Groups are made on first request by id (plugin.xml would declare them). */
public class NotificationGroupManager {
    private static final NotificationGroupManager INSTANCE = new NotificationGroupManager();

    private final Map<String, NotificationGroup> groups = new ConcurrentHashMap<>();

    public static NotificationGroupManager getInstance() { return INSTANCE; }

    public NotificationGroup getNotificationGroup(String groupId) { return groups.computeIfAbsent(groupId, NotificationGroup::new); }
}
