/*
 * Records failed node connections as semicolon-separated key=value strings, queues them in
 * persistent storage tagged with an owner key derived from the stored token, and uploads them one
 * at a time as user event logs. reportFailure builds an entry, then on the IO scope, under a
 * single mutex, appends it with collected logs and flushes; flushPending only flushes. The owner
 * is rechecked before each step, and each save keeps only the current owner's entries, so a token
 * change stops work for the old owner. The stored queue holds at most ten entries, oldest dropped
 * first.
 */
package com.belvetec.ang.network

import android.os.Build
import android.os.SystemClock
import com.belvetec.ang.BuildConfig
import com.belvetec.ang.handler.V2RayServiceManager
import com.belvetec.ang.util.AppScope
import com.belvetec.ang.util.JsonUtil
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object NodeConnectDiagnostics {

    private const val EVENT_NAME = "android_node_connect_failed"
    private const val MAX_CONTENT_LENGTH = 4000
    private const val MAX_REASON_LENGTH = 3200
    private const val MAX_PENDING_LOGS = 10

    private val sequence = AtomicInteger(0)
    private val reportedAttempts: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val uploadMutex = Mutex()

    data class PendingLog(
        val owner: String,
        val content: String,
        val formatVersion: Int = 2
    )

    /**
     * The counter wraps at 1000, so the suffix runs from 0 to 999 and only tells apart IDs made in
     * the same millisecond.
     */
    fun newAttemptId(): String {
        return "${System.currentTimeMillis()}-${sequence.incrementAndGet() % 1000}"
    }

    fun reportFailure(
        attemptId: String,
        stage: String,
        nodeId: Int,
        reason: String,
        startedAt: Long,
        apiCode: Int? = null,
        nodeType: String? = null,
        payloadLength: Int? = null,
        foreground: Boolean? = null
    ) {
        // Cancellations are never reported, and add returning false means this attempt was already
        // reported.
        if (ConnectionFailurePolicy.isCancellation(reason, apiCode)) return
        if (!reportedAttempts.add(attemptId)) return

        // Once more than 100 IDs are remembered, the set is reset to just the current one, so
        // earlier attempts could be reported again.
        if (reportedAttempts.size > 100) {
            reportedAttempts.clear()
            reportedAttempts.add(attemptId)
        }

        val owner = currentOwner() ?: return
        val parts = buildList {
            // clean strips ';' and '=' from free text so each field stays one key=value pair.
            add("stage=${clean(ConnectionFailurePolicy.stage(stage, reason), 24)}")
            add("node=$nodeId")
            add("reason=${clean(ConnectionLogSummary.reason(reason), MAX_REASON_LENGTH)}")
            add("attempt=${clean(attemptId, 24)}")
            apiCode?.let { add("api=$it") }
            nodeType?.takeIf { it.isNotBlank() }?.let { add("type=${clean(it, 12)}") }
            payloadLength?.let { add("len=$it") }
            add("app=${BuildConfig.VERSION_CODE}")
            add("sdk=${Build.VERSION.SDK_INT}")
            // Clamped at zero in case startedAt is later than the current elapsed time.
            add("cost=${(SystemClock.elapsedRealtime() - startedAt).coerceAtLeast(0)}")
            add("running=${if (V2RayServiceManager.isRunning()) 1 else 0}")
            foreground?.let { add("fg=${if (it) 1 else 0}") }
        }
        val content = parts
            .joinToString(";")
            .take(MAX_CONTENT_LENGTH)
        AppScope.io.launch {
            uploadMutex.withLock {
                // The token can change while the coroutine waits for the mutex or collects logs; a
                // different owner discards this entry.
                if (currentOwner() != owner) return@withLock
                val pending = loadPending()
                    .filter { it.owner == owner }
                    .toMutableList()
                val logs = ConnectionLogCollector.collect()
                if (currentOwner() != owner) return@withLock
                pending += PendingLog(
                    owner = owner,
                    content = "$content;logs=$logs".take(MAX_CONTENT_LENGTH)
                )
                savePending(pending.takeLast(MAX_PENDING_LOGS))
                flushLocked(owner)
            }
        }
    }

    fun flushPending() {
        val owner = currentOwner() ?: return
        AppScope.io.launch {
            uploadMutex.withLock { flushLocked(owner) }
        }
    }

    private suspend fun flushLocked(owner: String) {
        if (currentOwner() != owner) return
        val logs = loadPending()
            .filter { it.owner == owner }
            .toMutableList()
        // An empty queue for this owner clears the stored value entirely, which also removes any
        // entries left by other owners.
        if (logs.isEmpty()) {
            ApiStorage.nodeConnectDiagnostics = null
            return
        }

        // Uploads oldest first; an exception or any code other than 200 stops the loop and leaves
        // the rest for a later flush. Saving after each success keeps a sent entry from being sent
        // again.
        while (logs.isNotEmpty()) {
            if (currentOwner() != owner) return
            val response = runCatching {
                ApiService.userEventLog(
                    mapOf(
                        "event_name" to EVENT_NAME,
                        "event_content" to logs.first().content.take(MAX_CONTENT_LENGTH)
                    )
                )
            }.getOrNull()
            if (response?.code != 200) break
            logs.removeAt(0)
            savePending(logs)
        }
    }

    private fun loadPending(): List<PendingLog> {
        val raw = ApiStorage.nodeConnectDiagnostics.orEmpty()
        if (raw.isBlank()) return emptyList()
        return runCatching {
            // Malformed JSON or entries with another formatVersion give an empty or shorter list
            // instead of failing.
            JsonUtil.fromJson(raw, Array<PendingLog>::class.java)?.filter { it.formatVersion == 2 }.orEmpty()
        }.getOrDefault(emptyList())
    }

    private fun savePending(values: List<PendingLog>) {
        val trimmed = values.takeLast(MAX_PENDING_LOGS)
        // An empty queue is stored as null, not an empty JSON array.
        ApiStorage.nodeConnectDiagnostics = trimmed.takeIf { it.isNotEmpty() }?.let(JsonUtil::toJson)
    }

    // Owner key: hex of the first 8 bytes of the SHA-256 of the trimmed token.
    private fun currentOwner(): String? {
        val token = ApiStorage.token?.trim().orEmpty()
        if (token.isBlank()) return null
        val digest = MessageDigest.getInstance("SHA-256").digest(token.toByteArray(Charsets.UTF_8))
        return digest.take(8).joinToString("") { "%02x".format(it) }
    }

    private fun clean(value: String, max: Int): String {
        val safe = value
            .replace(';', '_')
            .replace('=', '_')
            .replace('\n', ' ')
            .replace('\r', ' ')
            .trim()
            .take(max)
        // Input that is blank after trimming, such as "\n", becomes "unknown".
        return safe.ifBlank { "unknown" }
    }
}
