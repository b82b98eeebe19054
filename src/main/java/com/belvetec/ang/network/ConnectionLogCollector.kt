/*
 * Runs logcat once on the IO dispatcher to dump the newest lines written by this process, then
 * trims them, drops blank lines and joins the rest with " | " into one line.
 */
package com.belvetec.ang.network

import android.os.Process
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Gathers this process's recent log lines for a diagnostics entry. */
object ConnectionLogCollector {
    private const val MAX_LINES = 40

    /** Empty where the log can't be read. */
    suspend fun collect(): String = withContext(Dispatchers.IO) {
        runCatching {
            // -d dumps and exits instead of following, -t caps the output at MAX_LINES lines,
            // --pid keeps only this process, and stderr is merged so errors come back as text.
            val process = ProcessBuilder("logcat", "-d", "-t", "$MAX_LINES", "--pid=${Process.myPid()}")
                .redirectErrorStream(true)
                .start()
            process.inputStream.bufferedReader().use { it.readText() }.also { process.destroy() }
        }.getOrDefault("").lines().map { it.trim() }.filter { it.isNotEmpty() }.joinToString(" | ")
    }
}
