package com.belvetec.ang.dto

/** What UpdateCheckerManager found: whether a newer version exists, its name, notes and download link. */
data class CheckUpdateResult(
    val hasUpdate: Boolean,
    val latestVersion: String? = null,
    val releaseNotes: String? = null,
    val downloadUrl: String? = null,
)
