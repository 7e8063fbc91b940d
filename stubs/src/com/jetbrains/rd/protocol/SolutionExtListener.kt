// Stand-in for the Rider API (host IDE not available here): only the members the Nool plug-in calls.
package com.jetbrains.rd.protocol

import com.intellij.openapi.client.ClientProjectSession
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.util.lifetime.Lifetime

/** Told when the solution's RD extension model of type [T] is created (solutionExtListener). */
interface SolutionExtListener<T : RdExtBase> {
    fun extensionCreated(lifetime: Lifetime, session: ClientProjectSession, model: T)
}
