/*
 * Checks a base URL with ApiClient.testApi; resolveBaseUrl tests candidates with it.
 */
package com.belvetec.ang.network

internal suspend fun testCandidate(base: String): Boolean = ApiClient.testApi(base)
