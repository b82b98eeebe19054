/*
 * Turns a multi-line reason into one line, e.g. "a\n a \n\nb" becomes "a | b".
 */
package com.belvetec.ang.network

/** Condenses a failure reason for a diagnostics entry: one line, repeats dropped. */
object ConnectionLogSummary {
    fun reason(raw: String): String =
        raw.lines().map { it.trim() }.filter { it.isNotEmpty() }.distinct().joinToString(" | ")
}
