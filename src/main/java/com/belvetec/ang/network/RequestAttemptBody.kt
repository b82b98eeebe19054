/*
 * Sends one HTTP attempt to the API and turns the outcome into an ApiResponse. Relative paths are
 * joined to the current base URL, GET data goes into the query and other data into a JSON body.
 * The token is checked against ApiStorage before sending and after the response returns, so a
 * request started under one account never reaches or affects another. For a relative GET with
 * failover allowed, a gateway error, timeout or transport failure marks the base URL failed and
 * retries with one fewer failover. Negative codes are local outcomes: -4 account changed, -2
 * timeout, -1 transport or other failure.
 */
package com.belvetec.ang.network

import android.util.Log
import com.belvetec.ang.util.JsonUtil
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException

internal suspend fun requestAttemptBody(
    requestToken: String?,
    url: String,
    method: String,
    data: Any?,
    headers: Map<String, String>,
    allowFailover: Boolean,
    remainingFailovers: Int,
): ApiResponse {
            // The token may change between queuing this call and running it, so the check happens
            // before any URL resolution.
            if (ApiStorage.token != requestToken) {
                return ApiResponse(-4, "Account changed; request cancelled")
            }
            // This stays null for absolute URLs, so only relative requests mark hosts failed or
            // fail over.
            var baseUrl: String? = null
            // Relative paths are resolved against the current API base URL
            val isRelativePath = !url.startsWith("http://") && !url.startsWith("https://")
            try {
                // Trimming the base's trailing slash avoids a double slash: base "B/" with path
                // "/v1/user" gives "B/v1/user".
                val primaryUrl = if (isRelativePath) {
                    val resolvedBaseUrl = ApiClient.initBaseUrl()
                    baseUrl = resolvedBaseUrl
                    "${resolvedBaseUrl.trimEnd('/')}$url"
                } else {
                    url
                }

                val finalMethod = method.uppercase()
                val finalUrl = if (finalMethod == "GET" && data != null) {
                    ApiClient.buildUrlWithParams(primaryUrl, data)
                } else {
                    primaryUrl
                }
                val requestBody = if (finalMethod != "GET" && data != null) {
                    ApiClient.gson.toJson(data).toRequestBody(ApiClient.jsonMediaType)
                } else {
                    null
                }
                val requestBuilder = okhttp3.Request.Builder()
                    .url(finalUrl)
                    .method(
                        finalMethod,
                        requestBody
                    )

                // header() replaces earlier values, and caller headers are applied last, so they
                // can override Content-Type and Authorization.
                requestBuilder.header("Content-Type", "application/json")
                // A second token check is needed because initBaseUrl may have suspended since the
                // first one.
                if (ApiStorage.token != requestToken) {
                    return ApiResponse(-4, "Account changed; request cancelled")
                }
                if (!requestToken.isNullOrBlank()) {
                    requestBuilder.header("Authorization", "Bearer $requestToken")
                }
                for ((key, value) in headers) {
                    requestBuilder.header(key, value)
                }

                val httpResponse = ApiClient.client.newCall(requestBuilder.build()).awaitResult()
                // The await suspends, so the account may have switched mid-flight; the response is
                // then dropped unread.
                if (ApiStorage.token != requestToken) {
                    return ApiResponse(-4, "Account changed; response discarded")
                }
                val body = httpResponse.body

                if (httpResponse.code == 401) {
                    ApiClient.handleUnauthorized(requestToken)
                    return ApiResponse(401, "Unauthorized", null)
                }

                if (!httpResponse.isSuccessful) {
                    // Only 502, 503 and 504 count against the base URL; other statuses are
                    // returned as they are. With remainingFailovers at 2, a GET gets at most three
                    // attempts.
                    if (isRelativePath && httpResponse.code in listOf(502, 503, 504)) {
                        ApiClient.markFailed(baseUrl)
                        if (method.equals("GET", ignoreCase = true) && allowFailover && remainingFailovers > 0) {
                            ApiClient.initBaseUrl(true, baseUrl)
                            return ApiClient.requestAttempt(
                                url,
                                method,
                                data,
                                headers,
                                allowFailover,
                                remainingFailovers - 1,
                                requestToken,
                            )
                        }
                    }
                    return ApiResponse(httpResponse.code, "HTTP ${httpResponse.code}", null)
                }

                val json = JsonUtil.parseString(body)
                // This IOException is caught below, so a malformed body on a relative GET also
                // marks the host failed and retries.
                if (json == null || !json.isJsonObject || !json.asJsonObject.has("code")) {
                    throw IOException("Invalid API response from $baseUrl")
                }
                val code = json.get("code")?.asInt ?: httpResponse.code
                val msg = if (json.has("msg")) {
                    json.get("msg")?.asString
                } else {
                    null
                }
                val dataJson = json.get("data")

                // A 401 inside a successful HTTP body triggers the same handling, but the response
                // is still returned with its message and data.
                if (code == 401) {
                    ApiClient.handleUnauthorized(requestToken)
                }
                return ApiResponse(code, msg, dataJson)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: java.net.SocketTimeoutException) {
                Log.e("vpnapp.example", "ApiClient timeout", e)
                if (isRelativePath) ApiClient.markFailed(baseUrl)
                if (isRelativePath && baseUrl != null && method.equals("GET", ignoreCase = true) && allowFailover && remainingFailovers > 0) {
                    return ApiClient.retryGet(url, method, data, headers, baseUrl, remainingFailovers - 1, requestToken)
                }
                return ApiResponse(-2, "timeout", null)
            } catch (e: IOException) {
                Log.w("vpnapp.example", "API transport failed: $baseUrl", e)
                if (isRelativePath) ApiClient.markFailed(baseUrl)
                if (isRelativePath && baseUrl != null && method.equals("GET", ignoreCase = true) && allowFailover && remainingFailovers > 0) {
                    return ApiClient.retryGet(url, method, data, headers, baseUrl, remainingFailovers - 1, requestToken)
                }
                return ApiResponse(-1, e.message ?: "network unavailable", null)
            } catch (e: Exception) {
                Log.e("vpnapp.example", "ApiClient request failed", e)
                return ApiResponse(-1, e.message ?: "request failed", null)
            }
}
