/*
 * Maps each backend user endpoint to a suspend call on ApiClient.request, passing the HTTP method
 * and a map used as query parameters or body, and hands back the ApiResponse unchanged. Most
 * methods are thin pass-throughs. A few add the build's version code under "app_version", forward
 * to another method under a second name, or run inside ApiNetworkPolicy.withinBudget, where a null
 * result becomes a code -2 response. connectNode reads ApiStorage.token before and after its
 * requests, so a result that spans an account switch is replaced by code -4. It also retries once
 * when isTransientConnectFailure flags the first reply.
 */
package com.belvetec.ang.network

import android.util.Log
import com.belvetec.ang.BuildConfig
import kotlinx.coroutines.delay

/**
 * A stateless singleton: every method builds its arguments and delegates to ApiClient,
 * ApiNetworkPolicy or ApiStorage, so callers share whatever state those objects hold.
 */
object ApiService {

    // ───── Local Device Info ─────

    private fun getLocalAppVersion() = "${BuildConfig.VERSION_CODE}"

    // ───── Auth ─────

    /** POST /api/v1/user/tourist_register */
    suspend fun touristRegister(data: Map<String, Any?>): ApiResponse {
        // Map.plus returns a new map and leaves the caller's map unchanged. If data already holds
        // "app_version", the local version code replaces that value, so the server always sees
        // this build's version.
        val body = data + ("app_version" to getLocalAppVersion())
        // Called with only a path, so the host comes from ApiClient. subPay is the one method here
        // that builds its own prefix.
        return ApiClient.request("/api/v1/user/tourist_register", method = "POST", body)
    }

    /** POST /api/v1/user/user_device */
    suspend fun userDevice(data: Map<String, Any?>): ApiResponse =
        ApiClient.request("/api/v1/user/user_device", method = "POST", data + ("app_version" to getLocalAppVersion()))

    /** GET /api/v1/user/device_list */
    suspend fun deviceList(params: Map<String, Any?>): ApiResponse =
        ApiClient.request("/api/v1/user/device_list", method = "GET", params)

    /** POST /api/v1/user/share_device_code */
    suspend fun shareDeviceCode(data: Map<String, Any>): ApiResponse =
        ApiClient.request("/api/v1/user/share_device_code", method = "POST", data)

    /** POST /api/v1/user/delete_device */
    suspend fun deleteDevice(data: Map<String, Any?>): ApiResponse =
        ApiClient.request("/api/v1/user/delete_device", method = "POST", data)

    /** POST /api/v1/user/delete_share_device_code */
    suspend fun deleteShareDeviceCode(data: Map<String, Any>): ApiResponse =
        ApiClient.request("/api/v1/user/delete_share_device_code", method = "POST", data)

    // ───── Base Config ─────

    /** GET /api/v1/user/base_config */
    suspend fun baseConfig(forceRefresh: Boolean = false): ApiResponse =
        ApiNetworkPolicy.withinBudget {
            // With forceRefresh set, the base URL is initialised again before the config request
            // goes out, so that request follows whatever base URL the refresh settles on. When
            // forceRefresh is false, the current base URL is used as is.
            if (forceRefresh) ApiClient.initBaseUrl(forceRefresh = true)
            // The block's value is this response. The elvis below applies only when withinBudget
            // itself yields null, giving code -2 with null data.
            ApiClient.request("/api/v1/user/base_config", method = "GET")
        }
            ?: ApiResponse(-2, "network recovery timed out", null)

    // ───── Default Node ─────

    /** GET /api/v1/user/default_node */
    suspend fun defaultNode(params: Map<String, Any?>): ApiResponse =
        ApiClient.request("/api/v1/user/default_node", method = "GET", params)

    // ───── User ─────

    /** GET /api/v1/user/user_info */
    suspend fun userInfo(): ApiResponse =
        ApiClient.request("/api/v1/user/user_info", method = "GET")

    /**
     * Same call as userInfo under a second name; any change to userInfo also changes this.
     */
    suspend fun fetchUserInfo(): ApiResponse = userInfo()

    /** GET /api/v1/user/claimable_coupon */
    suspend fun claimableCoupon(): ApiResponse =
        ApiClient.request("/api/v1/user/claimable_coupon", method = "GET")

    // ───── Behavior Event ─────

    /** POST /api/v1/user/behavior_event */
    suspend fun behaviorEvent(data: Map<String, Any?>): ApiResponse =
        ApiClient.request("/api/v1/user/behavior_event", method = "POST", data)

    /** 通过 [ApiService.behaviorEvent] 上报 website_slot_click 事件；失败时记录日志并返回 null。 */
    suspend fun websiteSlotClickRes(slot: Int, url: String?): ApiResponse? =
        runCatching {
            // Only an exception thrown here becomes null. A non-success ApiResponse from the
            // server is still returned. A null url is sent as an empty url_snapshot string, so the
            // "extra" map always has that key.
            behaviorEvent(
                mapOf(
                    "event_key" to "website_slot_click",
                    "platform" to "android",
                    "page" to "reward",
                    "slot_index" to slot,
                    "extra" to mapOf("url_snapshot" to (url ?: "")),
                ),
            )
        }.onFailure { e -> Log.w("sulian.v2.com", "website_slot_click request failed", e) }.getOrNull()

    /** POST /api/v1/user/user_event_log */
    suspend fun userEventLog(data: Map<String, Any?>): ApiResponse =
        ApiClient.request("/api/v1/user/user_event_log", method = "POST", data)

    /**
     * Wraps the two strings as "event_name" and "event_content" and sends them through
     * userEventLog as a POST body.
     */
    suspend fun reportUserEventLog(eventName: String, eventContent: String): ApiResponse =
        userEventLog(mapOf("event_name" to eventName, "event_content" to eventContent))

    /** GET /api/v1/user/guide_record */
    suspend fun guideRecord(logType: Int): ApiResponse =
        ApiClient.request("/api/v1/user/guide_record", method = "GET", mapOf("log_type" to logType))

    // ───── Node & Proxy ─────

    /** GET /api/v1/user/app_list */
    suspend fun appList(): ApiResponse =
        ApiClient.request("/api/v1/user/app_list", method = "GET")

    /** GET /api/v1/user/node_list */
    suspend fun nodeList(): ApiResponse =
        ApiClient.request("/api/v1/user/node_list", method = "GET")

    /**
     * POST /api/v1/user/connect_node
     * Retries once after 400 ms on a transient failure; if the account token changes meanwhile,
     * the result is discarded.
     */
    suspend fun connectNode(data: Map<String, Any?>): ApiResponse =
        ApiNetworkPolicy.withinBudget {
            // Snapshot of the account token, compared after each request and before the retry. A
            // login or logout during the call then shows up as a mismatch.
            val tokenBeforeRequest = ApiStorage.token
            var response = ApiClient.request("/api/v1/user/connect_node", method = "POST", data)
            // The check comes right after the first request, so a reply for the old account is
            // never retried or returned. Code -4 tells the caller to start over.
            if (ApiStorage.token != tokenBeforeRequest) {
                return@withinBudget ApiResponse(-4, "Account changed; retry connection")
            }
            // Example: the first call returns 503, the coroutine waits 400 ms, then sends the same
            // data once more. There is at most one retry, and its reply is returned even if it is
            // also transient.
            if (isTransientConnectFailure(response)) {
                delay(400)
                // Checked again after the delay so no second request is sent for an account that
                // changed while waiting.
                if (ApiStorage.token != tokenBeforeRequest) {
                    return@withinBudget ApiResponse(-4, "Account changed; retry connection")
                }
                response = ApiClient.request("/api/v1/user/connect_node", method = "POST", data)
            }
            // A final check covers a token change during the retry, or during the single request
            // when no retry happened.
            if (ApiStorage.token != tokenBeforeRequest) {
                ApiResponse(-4, "Account changed; retry connection")
            } else {
                response
            }
        } ?: ApiResponse(-2, "connection request timed out", null)

    /** Network/gateway error codes, or a 200 response without a non-blank string in data.data. */
    internal fun isTransientConnectFailure(response: ApiResponse): Boolean =
        response.code in setOf(-1, -2, -3, 502, 503, 504) ||
            response.code == 200 &&
            response.data?.takeIf { it.isJsonObject }?.asJsonObject?.get("data")
                ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString.isNullOrBlank()

    /** GET /api/v1/user/disconnect */
    suspend fun disconnect(params: Map<String, Any?>): ApiResponse =
        ApiClient.request("/api/v1/user/disconnect", method = "GET", params)

    // ───── Payment ─────

    /** GET /api/v1/user/recharge_list */
    suspend fun rechargeList(): ApiResponse =
        ApiClient.request("/api/v1/user/recharge_list", method = "GET")

    /** GET /api/v1/user/payment_list */
    suspend fun paymentList(): ApiResponse =
        ApiClient.request("/api/v1/user/payment_list", method = "GET")

    /** POST {payUrl}/api/v1/user/sub_pay */
    suspend fun subPay(payUrl: String, data: Map<String, Any?>): ApiResponse {
        // trimEnd strips every trailing slash. For example, "base//" becomes "base", giving
        // "base/api/v1/user/sub_pay" without a doubled slash. The full joined string goes to
        // ApiClient.request in place of a bare path.
        val trimmedUrl = payUrl.trimEnd('/')
        // The request goes to the given payUrl rather than a path on the ApiClient host, unlike
        // the other methods here.
        return ApiClient.request("$trimmedUrl/api/v1/user/sub_pay", method = "POST", data)
    }

    /** GET /api/v1/user/order_detail */
    suspend fun orderDetail(params: Map<String, Any?>): ApiResponse =
        ApiClient.request("/api/v1/user/order_detail", method = "GET", params)

    /** GET /api/v1/user/order_list */
    suspend fun orderList(params: Map<String, Any?>): ApiResponse =
        ApiClient.request("/api/v1/user/order_list", method = "GET", params)

    /** POST /api/v1/user/close_order */
    suspend fun closeOrder(data: Map<String, Any>): ApiResponse =
        ApiClient.request("/api/v1/user/close_order", method = "POST", data)

    // ───── Notices ─────

    /** GET /api/v1/user/question_list */
    suspend fun questionList(): ApiResponse =
        ApiClient.request("/api/v1/user/question_list", method = "GET")

    /**
     * Same call as questionList under a second name.
     */
    suspend fun fetchQuestionList(): ApiResponse = questionList()

    /** GET /api/v1/user/rich_text */
    suspend fun richText(params: Map<String, Any>): ApiResponse =
        ApiClient.request("/api/v1/user/rich_text", method = "GET", params)

    // ───── Team ─────

    /** GET /api/v1/user/team_list */
    suspend fun teamList(params: Map<String, Any>): ApiResponse =
        ApiClient.request("/api/v1/user/team_list", method = "GET", params)

    // ───── Balance ─────

    /** GET /api/v1/user/balance_list */
    suspend fun balanceList(params: Map<String, Any>): ApiResponse =
        ApiClient.request("/api/v1/user/balance_list", method = "GET", params)

    /** GET /api/v1/user/balance_recharge */
    suspend fun balanceRecharge(): ApiResponse =
        ApiClient.request("/api/v1/user/balance_recharge", method = "GET")

    /** POST /api/v1/user/sub_balance_recharge */
    suspend fun subBalanceRecharge(data: Map<String, Any?>): ApiResponse =
        ApiClient.request("/api/v1/user/sub_balance_recharge", method = "POST", data)

    /** GET /api/v1/user/withdraw_config */
    suspend fun withdrawConfig(): ApiResponse =
        ApiClient.request("/api/v1/user/withdraw_config", method = "GET")

    /** POST /api/v1/user/sub_withdraw */
    suspend fun subWithdraw(data: Map<String, Any>): ApiResponse =
        ApiClient.request("/api/v1/user/sub_withdraw", method = "POST", data)

    // ───── Coupon ─────

    /** GET /api/v1/user/coupon_list */
    suspend fun couponList(params: Map<String, Any>): ApiResponse =
        ApiClient.request("/api/v1/user/coupon_list", method = "GET", params)

    /** POST /api/v1/user/code_coupon */
    suspend fun codeCoupon(data: Map<String, Any?>): ApiResponse =
        ApiClient.request("/api/v1/user/code_coupon", method = "POST", data)

    /** POST /api/v1/user/claim_coupon */
    suspend fun claimCoupon(data: Map<String, Any?>): ApiResponse =
        ApiClient.request("/api/v1/user/claim_coupon", method = "POST", data)

    // ───── Sign ─────

    /** GET /api/v1/user/sign_list */
    suspend fun signList(): ApiResponse =
        ApiClient.request("/api/v1/user/sign_list", method = "GET")

    /** POST /api/v1/user/sign_in */
    suspend fun signIn(): ApiResponse =
        ApiClient.request("/api/v1/user/sign_in", method = "POST", emptyMap<String, Any>())

    /**
     * Same call as signIn, which posts an empty body, under a second name.
     */
    suspend fun signRes(): ApiResponse = signIn()

    // ───── Editing ─────

    /** POST /api/v1/user/bind_email */
    suspend fun bindEmail(data: Map<String, Any?>): ApiResponse =
        ApiClient.request("/api/v1/user/bind_email", method = "POST", data)

    /** POST /api/v1/user/email_login */
    suspend fun emailLogin(data: Map<String, Any?>): ApiResponse =
        ApiClient.request("/api/v1/user/email_login", method = "POST", data + ("app_version" to getLocalAppVersion()))

    /** POST /api/v1/user/share_device_code_login */
    suspend fun shareDeviceCodeLogin(data: Map<String, Any?>): ApiResponse =
        ApiClient.request("/api/v1/user/share_device_code_login", method = "POST", data)

    /** POST /api/v1/user/edit_password */
    suspend fun editPassword(data: Map<String, Any>): ApiResponse =
        ApiClient.request("/api/v1/user/edit_password", method = "POST", data)

    /** GET /api/v1/user/run_check */
    suspend fun runCheck(params: Map<String, Any>): ApiResponse =
        ApiClient.request("/api/v1/user/run_check", method = "GET", params)
}
