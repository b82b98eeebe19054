/*
 * Caps startup time spent on DNS and on asset file locks: withDnsBudget sets a per-thread
 * deadline, resolve hands what remains of it to the shared resolver, and acquireAssetLock polls
 * for a lock until its own timeout.
 */
package com.belvetec.ang.util

import java.net.InetAddress
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.util.concurrent.TimeUnit

/** Process-wide limits for startup DNS work and asset file locks. */
object StartupLimits {
    private const val DNS_TIMEOUT = 2000L
    private val dns = StartupDnsResolver()
    private val dnsDeadline = ThreadLocal<Long>()

    fun <T> withDnsBudget(timeoutMs: Long = DNS_TIMEOUT, block: () -> T): T {
        val previous = dnsDeadline.get()
        val budget = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs)
        // Nested budgets can only shorten: if the outer deadline leaves 500 ms, an inner 2000 ms
        // budget stays at 500 ms.
        dnsDeadline.set(previous?.let { minOf(it, budget) } ?: budget)
        return try { block() } finally {
            // Restoring lets the outer block's deadline apply again after an inner block returns.
            if (previous == null) dnsDeadline.remove() else dnsDeadline.set(previous)
        }
    }

    fun resolve(host: String): Array<InetAddress>? {
        // After the deadline passes this goes to zero or below, so the resolver returns null
        // without a lookup.
        val remaining = dnsDeadline.get()
            ?.let { TimeUnit.NANOSECONDS.toMillis(it - System.nanoTime()) }
            ?: DNS_TIMEOUT
        return dns.resolve(host, remaining.coerceAtMost(DNS_TIMEOUT))
    }

    fun acquireAssetLock(channel: FileChannel, timeoutMs: Long = 3000L): FileLock? {
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs)
        while (true) {
            try {
                // OverlappingFileLockException, meaning this JVM already holds an overlapping
                // lock, is retried like a busy lock.
                channel.tryLock()?.let { return it }
            } catch (_: OverlappingFileLockException) {}
            if (Thread.currentThread().isInterrupted) return null
            if (System.nanoTime() >= deadline) return null
            try { Thread.sleep(25L) } catch (_: InterruptedException) { Thread.currentThread().interrupt(); return null }
        }
    }
}
