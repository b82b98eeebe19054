/*
 * Passes one request attempt, with its failover budget and token unchanged, to
 * ApiClient.requestAttempt and returns its ApiResponse.
 */
package com.belvetec.ang.network

internal suspend fun requestAttemptCall(
    url: String,
    method: String,
    data: Any?,
    headers: Map<String, String>,
    allowFailover: Boolean,
    remainingFailovers: Int,
    requestToken: String?
): ApiResponse = ApiClient.requestAttempt(url, method, data, headers, allowFailover, remainingFailovers, requestToken)
