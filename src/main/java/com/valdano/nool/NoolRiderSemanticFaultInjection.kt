/*
 * Process-wide switches that make background requests fail or wait before they run, plus a counter
 * of requests begun since the last configureForProbe.
 */
package com.valdano.nool

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.delay

/**
 * Deterministic Language Server faults for the Rider probe.
 *
 * Every flag defaults to disabled until [configureForProbe] is called.
 */
object NoolRiderSemanticFaultInjection {
    private val startedRequestCount = AtomicLong()

    @Volatile
    private var delayMilliseconds: Long = 0

    @Volatile
    private var unavailable: Boolean = false

    /** Injects a delay and/or an unavailability failure for subsequent background requests. */
    fun configureForProbe(delayMilliseconds: Long = 0, unavailable: Boolean = false) {
        // Resetting here means startedRequests counts only requests made after this configuration.
        startedRequestCount.set(0)
        this.delayMilliseconds = delayMilliseconds
        this.unavailable = unavailable
    }

    /**
     * clear leaves the request counter untouched.
     */
    fun clear() {
        delayMilliseconds = 0
        unavailable = false
    }

    fun startedRequests(): Long = startedRequestCount.get()

    suspend fun beforeBackgroundRequest() {
        // The count rises even for requests that then fail.
        startedRequestCount.incrementAndGet()
        if (unavailable) error("Injected Nool Language Server unavailability.")
        // The volatile is read once, so the check and the delay use the same value.
        val delayMilliseconds = delayMilliseconds
        if (delayMilliseconds > 0) delay(delayMilliseconds)
        // Checking again after the wait makes a request fail if unavailability was switched on
        // during its delay.
        if (unavailable) error("Injected Nool Language Server unavailability.")
    }
}
