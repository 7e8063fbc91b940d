/*
 * Repeats a completion send until the reply is no longer a snapshot mismatch. It returns null if
 * the caller's snapshot goes stale, a send yields null, or the shared deadline passes.
 */
package com.valdano.nool

import com.intellij.openapi.progress.ProgressManager
import java.util.concurrent.TimeUnit

internal object NoolAuthoringCompletionSynchronization {
    // Resends the request while the server reports a snapshot mismatch, within a 3 second budget.
    fun request(
        isCurrent: () -> Boolean,
        send: (Int) -> NoolAuthoringCompletionResponse?,
        now: () -> Long = System::nanoTime,
        pause: () -> Unit = { Thread.sleep(25) }
    ): NoolAuthoringCompletionResponse? {
        val deadline = now() + TimeUnit.SECONDS.toNanos(3)
        while (isCurrent()) {
            ProgressManager.checkCanceled()
            // Each attempt gets only the time left. For example, after 1.2 s the timeout is 1800
            // ms, and at or past the deadline it is 0 ms, which ends the loop.
            val timeoutMs = TimeUnit.NANOSECONDS.toMillis(deadline - now())
                .coerceAtMost(3_000L)
                .toInt()
            if (timeoutMs <= 0) return null
            val response = send(timeoutMs) ?: return null
            // A reply that arrives after the snapshot changed is dropped, not returned.
            if (!isCurrent()) return null
            if (response.status != "snapshot-mismatch") return response
            // Waits between resends, by default 25 ms.
            pause()
        }

        return null
    }
}
