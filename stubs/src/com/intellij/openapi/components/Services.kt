// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
@file:JvmName("Services")
package com.intellij.openapi.components

import com.intellij.openapi.project.Project

inline fun <reified T : Any> Project.service(): T = getService(T::class.java)
