/*
 * Keeps a process-wide count of server restarts and the most recent error details, capped in
 * number, readable together as one snapshot.
 */
package com.valdano.nool

import java.util.ArrayDeque
import java.util.concurrent.atomic.AtomicInteger

object NoolLifecycleHistory {
    private const val maximumErrors = 10
    private val restartCounter = AtomicInteger()
    private val errors = ArrayDeque<String>()

    fun recordRestart() {
        restartCounter.incrementAndGet()
    }

    @Synchronized
    fun recordError(detail: String) {
        // With ten errors held, recording an eleventh drops the oldest, so only the latest ten
        // remain.
        if (errors.size >= maximumErrors) errors.removeFirst()
        errors.addLast(detail)
    }

    @Synchronized
    fun snapshot(): NoolLifecycleSnapshot = NoolLifecycleSnapshot(restartCounter.get(), errors.toList())
}
