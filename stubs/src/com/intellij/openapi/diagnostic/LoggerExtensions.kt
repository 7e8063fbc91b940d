// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
@file:JvmName("LoggerKt")
package com.intellij.openapi.diagnostic

inline fun Logger.debug(lazyMessage: () -> String) {
    if (isDebugEnabled) debug(lazyMessage())
}
