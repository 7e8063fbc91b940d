/*
 * Keeps the latest 1024 action-routing latencies, in nanoseconds, in a ring buffer. An atomic
 * counter picks each slot without locking. snapshot reports the sample count, median, 95th
 * percentile and maximum in milliseconds, and reset clears the counter and every slot.
 */
package com.valdano.nool

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicLongArray

internal object NoolRiderActionRoutingMetrics {
    private const val SAMPLE_CAPACITY = 1024

    private val sequence = AtomicLong()
    private val samples = AtomicLongArray(SAMPLE_CAPACITY)

    fun record(startedAtNanoseconds: Long) {
        // The slot is the sequence modulo capacity, so the 1025th sample overwrites slot 0.
        val index = (sequence.getAndIncrement() % SAMPLE_CAPACITY).toInt()
        samples.set(index, System.nanoTime() - startedAtNanoseconds)
    }

    fun snapshot(): NoolActionRoutingLatencySnapshot {
        // Before the ring wraps, only the first count slots hold samples. After it wraps, all 1024
        // are read.
        val count = sequence.get().coerceAtMost(SAMPLE_CAPACITY.toLong()).toInt()
        if (count == 0) return NoolActionRoutingLatencySnapshot(0, 0.0, 0.0, 0.0)
        // The copy is sorted, so percentiles are read by index.
        val observed = LongArray(count) { index -> samples.get(index) }.sorted()
        return NoolActionRoutingLatencySnapshot(
            sampleCount = count,
            medianMilliseconds = observed[count / 2].toMilliseconds(),
            p95Milliseconds = observed[(count * 95 / 100).coerceAtMost(count - 1)].toMilliseconds(),
            maximumMilliseconds = observed.last().toMilliseconds(),
        )
    }

    fun reset() {
        sequence.set(0)
        repeat(SAMPLE_CAPACITY) { index -> samples.set(index, 0) }
    }

    private fun Long.toMilliseconds(): Double = toDouble() / TimeUnit.MILLISECONDS.toNanos(1)
}
