/*
 * Sends JSON requests to a backend whose base URL is found at runtime, and reacts when a session
 * has expired. request() resolves relative paths through initBaseUrl(). initBaseUrl() reuses a
 * verified or cached base once it passes a ping; otherwise it downloads a config list, decodes the
 * entries and keeps the fastest candidate that answers the ping endpoint, saving the result in
 * memory and in ApiStorage. Concurrent resolutions share one CompletableDeferred, so only one
 * config fetch runs at a time. Transport failures become ApiResponse values with negative codes
 * rather than exceptions, and a 401 clears stored auth and restarts the app at the splash screen.
 */
package com.belvetec.ang.network

import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.widget.Toast
import android.content.Intent
import com.google.gson.Gson
import com.belvetec.ang.AngApplication
import com.belvetec.ang.handler.V2RayServiceManager
import com.belvetec.ang.ui.SplashActivity
import com.belvetec.ang.util.JsonUtil
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object ApiClient {
    private const val TAG = "sulian.v2.com"
    // The setting "ang.config.url" points the config source elsewhere (the local API stand-in).
    internal val CONFIG_URL
        get() = System.getProperty("ang.config.url", "https://config.example/configs.json")
    /**
     * Tried after CONFIG_URL; if both are equal, distinct() in fetchBaseUrlFromConfig makes sure
     * it is fetched only once.
     */
    private const val FALLBACK_CONFIG_URL = "https://config-backup.example/configs.json"
    /**
     * decodeUrl requires each decoded entry to start with this value and to end with its reverse.
     */
    private const val SECRET_KEY = ""
    internal val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    internal val gson = Gson()
    /**
     * Lazy, so the main Looper is only touched once an unauthorized response needs UI work;
     * request runs on IO threads and must post toasts and activity starts here.
     */
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * General client with 15-second connect, read and write timeouts, used for API calls and
     * config downloads.
     */
    internal val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Short 3-second timeouts so an unreachable base URL candidate fails quickly during health
     * probes and does not hold up base URL selection.
     */
    private val pingClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS)
            .writeTimeout(3, TimeUnit.SECONDS)
            .build()
    }

    @Volatile
    var baseUrl: String? = ApiStorage.baseUrl
        private set

    @Volatile
    private var baseUrlVerified = false

    @Volatile
    private var handlingUnauthorized = false

    @Volatile
    private var baseUrlDeferred: CompletableDeferred<String>? = null

    suspend fun initBaseUrl(forceRefresh: Boolean = false): String {
        // A forced refresh skips both the in-memory and the persisted base and goes straight to
        // the config download.
        if (forceRefresh) {
            baseUrl = null
            baseUrlVerified = false
        } else {
            if (baseUrlVerified) {
                baseUrl?.let { return it }
            }
            val cached = baseUrl ?: ApiStorage.baseUrl
            // A cached base must still answer the ping endpoint; for example, a stored base that
            // now times out after 3 seconds falls through to a full config resolution.
            if (!cached.isNullOrBlank() && testApi(cached)) {
                baseUrl = cached
                baseUrlVerified = true
                return cached
            }
        }

        val existing = synchronized(this) { baseUrlDeferred }
        if (existing != null) return existing.await()

        // Only one caller resolves the base URL; concurrent callers await its result
        val deferred = CompletableDeferred<String>()
        // Second check under the lock closes the window between reading baseUrlDeferred above and
        // installing this caller's deferred.
        val other = synchronized(this) {
            if (baseUrlDeferred == null) {
                baseUrlDeferred = deferred
                null
            } else {
                baseUrlDeferred
            }
        }
        if (other != null) {
            return other.await()
        }

        return try {
            val resolved = fetchBaseUrlFromConfig()
            baseUrl = resolved
            baseUrlVerified = true
            ApiStorage.baseUrl = resolved
            // Completing or failing the deferred releases every caller waiting on it, so a config
            // failure is rethrown to all of them.
            deferred.complete(resolved)
            resolved
        } catch (e: Exception) {
            deferred.completeExceptionally(e)
            throw e
        } finally {
            // Cleared in every case so the next call after a failure can start a fresh resolution
            // instead of awaiting a finished deferred.
            synchronized(this) { baseUrlDeferred = null }
        }
    }

    suspend fun request(
        url: String,
        method: String = "GET",
        data: Any? = null,
        headers: Map<String, String> = emptyMap()
    ): ApiResponse = withContext(Dispatchers.IO) {
        // Method matching is case-insensitive: "get" is treated as "GET" here and in the body
        // decision below.
        val upperMethod = method.uppercase(Locale.ROOT)
        // Relative GET/HEAD requests may switch to another base URL once on TLS failures
        val shouldFailover = !url.startsWith("http://") &&
            !url.startsWith("https://") &&
            (upperMethod == "GET" || upperMethod == "HEAD")
        // Limits failover to one retry, so a second TLS failure on the new base returns an error
        // rather than looping.
        var hasFailedOver = false

        while (true) {
            var requestUrlForDiagnostics: String? = null
            try {
                val resolvedUrl = if (url.startsWith("http://") || url.startsWith("https://")) {
                    url
                } else {
                    val base = initBaseUrl()
                    base.trimEnd('/') + url
                }
                val requestUrl = if (upperMethod == "GET" && data != null) {
                    buildUrlWithParams(resolvedUrl, data)
                } else {
                    resolvedUrl
                }
                requestUrlForDiagnostics = requestUrl

                val body = if (upperMethod == "GET" || upperMethod == "HEAD") {
                    null
                } else {
                    data?.let {
                        gson.toJson(it).toRequestBody(jsonMediaType)
                    }
                }

                val requestBuilder = Request.Builder()
                    .url(requestUrl)
                    .method(upperMethod, body)
                // header() replaces any earlier value, so a Content-Type or Authorization passed
                // in headers overrides these defaults.
                requestBuilder.header("Content-Type", "application/json")
                ApiStorage.token?.let { token ->
                    if (token.isNotBlank()) {
                        requestBuilder.header("Authorization", "Bearer $token")
                    }
                }
                headers.forEach { (key, value) ->
                    requestBuilder.header(key, value)
                }

                val request = requestBuilder.build()
                // The body is read inside use() so the response is closed on every return path
                // below.
                return@withContext client.newCall(request).execute().use { response ->
                    val responseText = response.body?.string().orEmpty()
                    if (response.code == 401) {
                        handleUnauthorized()
                        return@withContext ApiResponse(code = 401, msg = "Unauthorized", data = null)
                    }
                    if (!response.isSuccessful) {
                        return@withContext ApiResponse(
                            code = response.code,
                            msg = "HTTP ${response.code}",
                            data = null
                        )
                    }
                    val json = JsonUtil.parseString(responseText)
                        ?: return@withContext ApiResponse(code = -3, msg = "Invalid JSON", data = null)
                    // The JSON "code" field takes precedence over the HTTP status; a 200 response
                    // whose body says code 401 is handled as unauthorized below but still returned
                    // with its payload.
                    val code = json.get("code")?.asInt ?: response.code
                    val msg = if (json.has("msg")) json.get("msg")?.takeUnless { it.isJsonNull }?.asString else null
                    val payload = json.get("data")
                    if (code == 401) {
                        handleUnauthorized()
                    }
                    ApiResponse(code = code, msg = msg, data = payload)
                }
            } catch (e: SocketTimeoutException) {
                // Listed before the general catch so timeouts get code -2 and never trigger TLS
                // failover.
                Log.e(TAG, "ApiClient timeout", e)
                return@withContext ApiResponse(code = -2, msg = "timeout", data = null)
            } catch (e: Exception) {
                // Only TLS validation errors on relative GET/HEAD requests fail over; other errors
                // and absolute URLs go straight to the -1 response.
                if (shouldFailover && !hasFailedOver && isTlsValidationFailure(e)) {
                    val host = requestUrlForDiagnostics?.toHttpUrlOrNull()?.host.orEmpty()
                    Log.w(
                        TAG,
                        "API TLS validation failed for host=$host; refreshing API base URL",
                        e
                    )
                    // Clearing the persisted value as well means a restart will not reuse the base
                    // that failed validation.
                    invalidateBaseUrl()
                    try {
                        // On success the refreshed base is verified, so the retried iteration gets
                        // it from initBaseUrl's fast path.
                        initBaseUrl(forceRefresh = true)
                    } catch (refreshError: Exception) {
                        Log.e(TAG, "API TLS failover could not find a healthy base URL", refreshError)
                        return@withContext ApiResponse(
                            code = -1,
                            msg = "tls_validation_failed:$host",
                            data = null
                        )
                    }
                    hasFailedOver = true
                    continue
                }
                Log.e(TAG, "ApiClient request failed", e)
                return@withContext ApiResponse(code = -1, msg = e.message ?: "request failed", data = null)
            }
        }
        // The loop only ends through its returns; this gives the block its ApiResponse type.
        @Suppress("UNREACHABLE_CODE")
        error("unreachable")
    }

    internal fun invalidateBaseUrl() {
        // Unlike the forceRefresh branch of initBaseUrl, this also removes the stored copy through
        // ApiStorage.
        baseUrl = null
        baseUrlVerified = false
        ApiStorage.clearBaseUrl()
    }

    internal fun isTlsValidationFailure(error: Throwable): Boolean {
        // Walks the whole cause chain, because OkHttp often wraps the validation error;
        // CertPathValidatorException is matched by class name.
        return generateSequence(error) { it.cause }.any { current ->
            current is SSLException ||
                current.javaClass.name.contains("CertPathValidatorException")
        }
    }

    internal fun handleUnauthorized() {
        // The VPN stop and credential clearing run on every call; only the UI part below is
        // debounced.
        val ctx = AngApplication.application
        if (V2RayServiceManager.isRunning()) {
            V2RayServiceManager.stopVService(ctx)
        }
        ApiStorage.clearAuth()
        synchronized(this) {
            if (handlingUnauthorized) return
            handlingUnauthorized = true
        }
        // Toast and activity start must run on the main thread, while callers are usually on an IO
        // dispatcher.
        mainHandler.post {
            Toast.makeText(ctx, "当前登录失效", Toast.LENGTH_SHORT).show()
            AngApplication.hasLaunched = false
            val restart = Intent(ctx, SplashActivity::class.java).apply {
                // NEW_TASK is required to start an activity from the application context, and
                // CLEAR_TASK drops the existing activity stack.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }
            ctx.startActivity(restart)
            // The flag resets 2 seconds after the restart has been posted, so later 401s within
            // that window only clear auth again.
            mainHandler.postDelayed({ handlingUnauthorized = false }, 2000)
        }
    }

    private suspend fun fetchBaseUrlFromConfig(): String = withContext(Dispatchers.IO) {
        var lastError: Exception? = null
        val configUrls = listOf(CONFIG_URL, FALLBACK_CONFIG_URL).distinct()
        for (configUrl in configUrls) {
            try {
                return@withContext fetchBaseUrlFromConfigUrl(configUrl)
            } catch (e: Exception) {
                lastError = e
                Log.w(TAG, "Config request failed: $configUrl", e)
            }
        }
        // Rethrows the error from the last URL tried, so when both URLs fail the caller sees the
        // fallback's failure.
        throw lastError ?: IOException("No available config url")
    }

    @Throws(IOException::class)
    internal suspend fun fetchBaseUrlFromConfigUrl(configUrl: String): String {
        val request = Request.Builder()
            .url(configUrl)
            .get()
            .build()
        return client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("Config request failed: ${response.code}")
            }
            val responseText = response.body?.string().orEmpty()

            // An empty body makes Gson return null, which the safe call turns into an empty list
            // and then into the "No base_url entries" error.
            val configResponse = gson.fromJson(responseText, ConfigsResponse::class.java)
            // Entries that fail to decode yield null and are dropped, so one bad entry does not
            // discard the rest.
            val candidates = configResponse?.base_url.orEmpty().mapNotNull { decodeUrl(it) }
            if (candidates.isEmpty()) {
                throw IOException("No base_url entries")
            }

            findFirstAvailableBaseUrl(candidates)
                ?: throw IOException("No available base_url")
        }
    }

    private suspend fun findFirstAvailableBaseUrl(candidates: List<String>): String? =
        withContext(Dispatchers.IO) {
            // Chooses the lowest-latency healthy candidate, not the first one listed.
            var bestBase: String? = null
            var bestPingTime = Long.MAX_VALUE
            // All probes start concurrently on the IO dispatcher, so the total wait is about the
            // slowest probe, not the sum of all probes.
            val jobs = candidates.map { base ->
                async {
                    val start = System.currentTimeMillis()
                    if (testApiBlocking(base)) {
                        val pingTime = System.currentTimeMillis() - start
                        Pair(base, pingTime)
                    } else {
                        null
                    }
                }
            }
            for (job in jobs) {
                val result = job.await()
                // Strict less-than keeps the earlier candidate on ties; for example A at 120 ms, B
                // at 80 ms and C unreachable selects B.
                if (result != null && result.second < bestPingTime) {
                    bestPingTime = result.second
                    bestBase = result.first
                }
            }
            bestBase
        }

    private fun decodeUrl(encoded: String): String? {
        return try {
            val decodedBytes = Base64.decode(encoded, Base64.DEFAULT)
            val decoded = String(decodedBytes, StandardCharsets.UTF_8)
            val token = SECRET_KEY.reversed()
            // Entries without the expected prefix and suffix are rejected with null, the same
            // result as malformed Base64.
            if (!decoded.startsWith(SECRET_KEY) || !decoded.endsWith(token)) {
                Log.w(TAG, "decodeUrl failed: key mismatch")
                return null
            }
            // Strip the 17-character key prefix and the reversed key suffix
            decoded.substring(17, decoded.length - token.length)
        } catch (e: Exception) {
            Log.e(TAG, "decodeUrl failed", e)
            null
        }
    }

    internal suspend fun testApi(base: String): Boolean = withContext(Dispatchers.IO) {
        testApiBlocking(base)
    }

    internal fun testApiBlocking(base: String): Boolean {
        val url = base.trimEnd('/') + "/api/v1/user/ping"
        val request = Request.Builder()
            .url(url)
            .get()
            .build()
        return try {
            pingClient.newCall(request).execute().use { response ->
                if (response.code != 200) return false
                val responseText = response.body?.string().orEmpty()
                val json = JsonUtil.parseString(responseText) ?: return false
                // A candidate is healthy only if both the HTTP status and the JSON "code" equal
                // 200; a non-numeric code throws and is caught as false.
                json.get("code")?.asInt == 200
            }
        } catch (e: Exception) {
            // Connection errors and timeouts count as unhealthy instead of propagating, so one
            // failing probe cannot cancel the other async probes.
            false
        }
    }

    internal fun buildUrlWithParams(url: String, data: Any?): String {
        // Non-map data, such as a list or a data class, is ignored and the URL is returned
        // unchanged.
        if (data !is Map<*, *>) return url
        val parsed = url.toHttpUrlOrNull()
        if (parsed != null) {
            val builder = parsed.newBuilder()
            data.forEach { (key, value) ->
                if (key is String) {
                    builder.addQueryParameter(key, value?.toString())
                }
            }
            return builder.build().toString()
        }
        // Fallback for URLs OkHttp cannot parse: every key is stringified and form-encoded, so
        // {"q":"a b"} on "/a" gives "/a?q=a+b".
        val query = data.entries.joinToString("&") { (key, value) ->
            val name = URLEncoder.encode(key?.toString().orEmpty(), "UTF-8")
            val valueString = URLEncoder.encode(value?.toString().orEmpty(), "UTF-8")
            "$name=$valueString"
        }
        // An empty map yields an empty query, and the URL is returned without a trailing "?".
        return if (query.isBlank()) url else "$url?$query"
    }
}
