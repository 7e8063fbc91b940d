/*
 * Holds a lifecycle logger and a helper that posts a notification of the given type to a project
 * through the "Nool Language Services" notification group.
 */
package com.valdano.nool

import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project

internal val log = Logger.getInstance("com.valdano.nool.lifecycle")

internal fun notify(project: Project, content: String, type: NotificationType) =
    NotificationGroupManager.getInstance().getNotificationGroup("Nool Language Services").createNotification(content, type).notify(project)
