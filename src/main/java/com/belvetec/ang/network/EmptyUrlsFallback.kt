/*
 * Returns no URLs; resolveBaseUrl uses it as the fallback candidate source.
 */
package com.belvetec.ang.network

internal suspend fun emptyUrlsFallback(): List<String> = emptyList()
