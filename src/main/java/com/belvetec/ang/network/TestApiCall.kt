/*
 * Checks a base URL with ApiClient.testApiBlocking and returns its result.
 */
package com.belvetec.ang.network

internal suspend fun testApiCall(base: String): Boolean = ApiClient.testApiBlocking(base)
