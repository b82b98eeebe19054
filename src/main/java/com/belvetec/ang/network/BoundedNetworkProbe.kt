/*
 * Wraps a blocking probe in a suspending call. A worker thread runs the probe while one timer
 * thread races it. A shared flag lets only the first finisher resume the caller: the worker, the
 * timer or a rejected submission. Coroutine cancellation sets the flag without resuming.
 */
package com.belvetec.ang.network

import java.util.concurrent.FutureTask
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Runs a blocking probe on a small worker pool with a deadline.
 *
 * Resolves to -1 on timeout or failure and to [BUSY] when no worker is free.
 */
object BoundedNetworkProbe {
    /**
     * With zero core threads and a SynchronousQueue nothing is queued, so a third probe running at
     * once is rejected. Idle threads end after 15 seconds.
     */
    private val workers = ThreadPoolExecutor(
        0,
        2,
        15,
        TimeUnit.SECONDS,
        SynchronousQueue(),
        ThreadFactory { task -> Thread(task, "network-probe").apply { isDaemon = true } }
    )

    private val timer = ScheduledThreadPoolExecutor(
        1,
        ThreadFactory { task -> Thread(task, "network-probe-timeout").apply { isDaemon = true } }
    ).apply {
        // Cancelled timeouts leave the timer queue at once instead of waiting out their delay.
        removeOnCancelPolicy = true
    }

    const val BUSY = -2L

    suspend fun run(
        timeoutMs: Long = 4_500L,
        onCancel: () -> Unit = {},
        block: () -> Long,
    ): Long = suspendCancellableCoroutine { continuation ->
        val completed = AtomicBoolean(false)
        val timeoutRef = AtomicReference<ScheduledFuture<*>>()
        val task = FutureTask<Unit> {
            val result = try {
                block()
            } catch (e: Exception) {
                -1L
            }
            timeoutRef.get()?.cancel(false)
            // The compareAndSet stops a second resume, which would throw.
            if (completed.compareAndSet(false, true)) continuation.resume(result)
        }
        val timeout = timer.schedule({
            if (completed.compareAndSet(false, true)) {
                // Interrupts the worker, but a block that ignores interrupts keeps running.
                task.cancel(true)
                runCatching(onCancel)
                continuation.resume(-1L)
            }
        }, timeoutMs, TimeUnit.MILLISECONDS)
        timeoutRef.set(timeout)
        continuation.invokeOnCancellation {
            // Setting the flag first stops a late worker or timer from resuming a cancelled
            // continuation.
            completed.set(true)
            task.cancel(true)
            timeout.cancel(false)
            runCatching(onCancel)
        }
        // Skips submission if cancellation already ran during setup.
        if (!completed.get()) {
            try {
                workers.execute(task)
            } catch (e: RejectedExecutionException) {
                timeout.cancel(false)
                // BUSY tells a full pool apart from a failed probe, which gives -1.
                if (completed.compareAndSet(false, true)) continuation.resume(BUSY)
            }
        }
    }
}
