/*
 * Returns no URLs; resolveBaseUrl uses it as the primary candidate source.
 */
package com.belvetec.ang.network

internal suspend fun emptyUrls(): List<String> = emptyList()
