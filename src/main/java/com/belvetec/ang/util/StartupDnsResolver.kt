/*
 * Resolves a host name on a small daemon pool and waits at most the given time, returning null on
 * timeout, lookup failure, interruption or a non-positive budget.
 */
package com.belvetec.ang.util

import java.net.InetAddress
import java.util.concurrent.FutureTask
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/** Runs DNS lookups on daemon workers with a per-call timeout. Worker results are ignored after the caller times out. */
class StartupDnsResolver(
    private val lookup: (String) -> Array<InetAddress> = { InetAddress.getAllByName(it) }
) {
    // From zero up to two threads with no queue, so a third concurrent lookup is rejected by
    // execute and resolve returns null; idle threads exit after 15 seconds.
    private val workers = ThreadPoolExecutor(
        0, 2, 15, TimeUnit.SECONDS, SynchronousQueue(),
        ThreadFactory { runnable -> Thread(runnable, "startup-dns").apply { isDaemon = true } }
    )

    fun resolve(host: String, timeoutMs: Long): Array<InetAddress>? {
        if (timeoutMs <= 0L) return null
        val task = FutureTask { lookup(host) }
        // The finally cancel(true) interrupts a still-running worker once the caller stops
        // waiting.
        return try {
            workers.execute(task)
            task.get(timeoutMs, TimeUnit.MILLISECONDS)
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt(); null
        } catch (_: Exception) { null } finally { task.cancel(true) }
    }
}
