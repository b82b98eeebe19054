/*
 * Keeps the app's account, node, cache and UI-flag values in the default MMKV key-value store,
 * with one getter and setter pair per key and property wrappers over them. Most pairs are plain: a
 * null value is written as a fixed default ("", 0, -1, "[]") and read back with a matching
 * default. setToken also manages the VPN service: when the token value changes, it clears the
 * selected server and the VPN start mark and stops any running VPN service. Two kinds of per-user
 * keys are built from the token or the profile: the last connected node, and the count of times
 * each system notice was shown.
 */
package com.belvetec.ang.network

import android.app.ActivityManager
import android.content.Context
import android.util.Base64
import com.tencent.mmkv.MMKV
import com.belvetec.ang.AngApplication
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.V2RayServiceManager
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Simple helper to read/write API-related KV data from MMKV.
 */
object ApiStorage {
    /**
     * These two keys are what setToken works on: the token itself and the time markVpnStarting
     * recorded for the current VPN start.
     */
    private const val KEY_TOKEN = "token"
    private const val KEY_VPN_STARTING_AT = "vpn_starting_at"

    /**
     * The default MMKV instance is created on first use. Every accessor reaches it through a safe
     * call, so if it were null, getters would return their defaults and setters would do nothing.
     */
    private val storage by lazy { MMKV.defaultMMKV() }

    /**
     * The key strings are the names the data is stored under on disk, so renaming one leaves the
     * values already stored under the old name unread.
     */
    private const val KEY_BASE_URL = "BASE_URL"
    private const val KEY_NODE_ID = "node_id"
    private const val KEY_NODE_NAME = "node_name"
    private const val KEY_NODE_FLAG_URL = "node_flag_url"
    private const val KEY_NODE_DELAY = "node_delay"
    private const val KEY_NODE_FREE = "node_free"
    private const val KEY_USER_EMAIL = "user_email"
    private const val KEY_USER_BALANCE = "user_balance"
    private const val KEY_USER_TOTAL_TEAM = "user_total_team"
    private const val KEY_USER_COUPON_COUNT = "user_coupon_count"
    private const val KEY_USER_VIP_LEVEL = "user_vip_level"
    private const val KEY_USER_EXPIRED_AT = "user_expired_at"
    private const val KEY_USER_SOURCE_TYPE = "user_source_type"
    private const val KEY_USER_PAID_VIP_LEVEL = "user_paid_vip_level"
    private const val KEY_USER_PAID_EXPIRED_AT = "user_paid_expired_at"
    private const val KEY_USER_TRIAL_VIP_LEVEL = "user_trial_vip_level"
    private const val KEY_USER_TRIAL_EXPIRED_AT = "user_trial_expired_at"
    private const val KEY_USER_IDENTITY = "user_identity"
    private const val KEY_USER_INVITE_CODE = "user_invite_code"
    /**
     * A cache string and its index are stored under separate keys, and each is read or written
     * only through its own accessor pair.
     */
    private const val KEY_NODE_LIST_CACHE = "node_list_cache"
    private const val KEY_NODE_LIST_INDEX = "node_list_index"
    /**
     * The one-time guide flags default to false, so a fresh install reports that no guide has been
     * shown.
     */
    private const val KEY_HOME_GUIDE_SHOWN = "home_guide_shown"
    private const val KEY_REWARD_GUIDE_SHOWN = "reward_guide_shown"
    private const val KEY_BUY_GUIDE_SHOWN = "buy_guide_shown"
    private const val KEY_QUESTION_LIST_CACHE = "question_list_cache"
    private const val KEY_QUESTION_LIST_READY = "question_list_ready"

    private const val KEY_ANDROID_VERSION = "android_version"
    private const val KEY_ANDROID_UPDATE = "android_update"
    private const val KEY_ANDROID_NOTE = "android_note"
    private const val KEY_ANDROID_UPDATE_SKIP_DATE = "android_update_skip_date"
    /**
     * notificationPrompted and systemNotice keep the casing shown here, and stored data is looked
     * up under exactly these strings.
     */
    private const val KEY_NOTIFICATION_PROMPTED = "notification_prompted"
    private const val KEY_SYSTEM_NOTICE = "systemNotice"
    private const val KEY_NODE_CONNECT_DIAGNOSTICS = "node_connect_diagnostics"
    private const val KEY_FIRST_LAUNCH_PRELOAD_DONE = "first_launch_preload_done"
    /**
     * This prefix is joined with an identity hash and a notice key in systemNoticeShownCountKey,
     * giving one counter per user and notice.
     */
    private const val KEY_SYSTEM_NOTICE_SHOWN_COUNT_PREFIX = "system_notice_shown_count_"

    fun getBaseUrl(): String? = storage?.decodeString(KEY_BASE_URL)

    /**
     * The key is written as a literal in both this getter and the setter below, so the two strings
     * must stay identical.
     */
    fun getSignedApiConfig(): String? = storage?.decodeString("encrypted_api_config")

    fun setSignedApiConfig(value: String) {
        storage?.encode("encrypted_api_config", value)
    }

    fun setBaseUrl(value: String) {
        storage?.encode(KEY_BASE_URL, value)
    }

    fun getToken(): String? = storage?.decodeString(KEY_TOKEN)

    @Synchronized
    fun setToken(value: String?) {
        // Null and the empty string count as the same token, so calling setToken(null) when no
        // token is stored triggers no teardown.
        val oldToken = getToken().orEmpty()
        val newToken = value.orEmpty()

        // The teardown runs only on a real change. For example, "a" → "a" skips it, and "a" → ""
        // runs it.
        if (oldToken != newToken) {
            // A start marked within the last 15 seconds counts as running, which covers a service
            // that has been started but does not yet appear in the running-services list.
            val hasRunningVpn = if (isVpnStartingFresh()) {
                true
            } else {
                // Any exception from the service query is caught by runCatching, and the getOrElse
                // fallback decides instead.
                runCatching {
                    val activityManager = AngApplication.application
                        .getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                    // getRunningServices is deprecated and limited to 64 entries here. A match on
                    // either of the two service class names means a VPN or proxy service is
                    // running.
                    @Suppress("DEPRECATION")
                    activityManager.getRunningServices(64).any { service ->
                        service.service.className == "com.belvetec.ang.service.V2RayVpnService" ||
                            service.service.className == "com.belvetec.ang.service.V2RayProxyOnlyService"
                    }
                }.getOrElse {
                    // If the query fails, a non-blank selected server is taken to mean a VPN is
                    // running. This is why hasRunningVpn is computed before the selected server is
                    // cleared.
                    !MmkvManager.getSelectServer().isNullOrBlank()
                }
            }

            // The selected server and the start mark are cleared on every token change, whether or
            // not a VPN was found running.
            MmkvManager.setSelectServer("")
            clearVpnStarting()
            if (hasRunningVpn) {
                V2RayServiceManager.stopVService(AngApplication.application)
            }
        }
        // A null token is stored as "", so getToken returns an empty string rather than null after
        // clearAuth. Callers should test for blank, not only for null.
        storage?.encode(KEY_TOKEN, newToken)
    }

    /**
     * 0 is returned both when no node is stored and when storage is unavailable.
     */
    fun getNodeId(): Int = storage?.decodeInt(KEY_NODE_ID, 0) ?: 0

    fun setNodeId(value: Int) {
        storage?.encode(KEY_NODE_ID, value)
    }

    /**
     * Returns 0 when the token yields no usable user id, so a logged-out user reads no last node.
     */
    fun getLastConnectedNodeId(): Int {
        val key = lastConnectedNodeKey() ?: return 0
        return storage?.decodeInt(key, 0) ?: 0
    }

    fun setLastConnectedNodeId(nodeId: Int) {
        // Ids of zero or less are ignored, as is a call made while the token yields no user id, so
        // nothing is written in either case.
        if (nodeId <= 0) return
        val key = lastConnectedNodeKey() ?: return
        storage?.encode(key, nodeId)
    }

    // Per-user key derived from the "sub" claim of the token payload
    private fun lastConnectedNodeKey(): String? {
        // The token is split on '.', and the second segment is read as base64url-encoded JSON. For
        // example, a payload {"sub":"42"} or {"sub":42} gives "last_connected_node_id_42". A
        // missing "sub" becomes "", which toLongOrNull turns into null, so the function returns
        // null.
        val userId = getToken()
            ?.split('.')
            ?.getOrNull(1)
            ?.let { payload ->
                runCatching {
                    // URL_SAFE matches the '-' and '_' alphabet of the segment. A decode error or
                    // invalid JSON is caught by runCatching and gives null.
                    val decoded = Base64.decode(payload, Base64.URL_SAFE or Base64.NO_WRAP)
                    val json = JSONObject(String(decoded, Charsets.UTF_8))
                    json.optString("sub").toLongOrNull()
                }.getOrNull()
            }
            ?.takeIf { it > 0L }
            ?: return null
        return "last_connected_node_id_$userId"
    }

    fun getNodeName(): String? = storage?.decodeString(KEY_NODE_NAME)

    fun setNodeName(value: String?) {
        // Null is stored as "", so after clearing, getNodeName returns "" rather than null.
        storage?.encode(KEY_NODE_NAME, value ?: "")
    }

    fun getNodeFlagUrl(): String? = storage?.decodeString(KEY_NODE_FLAG_URL)

    fun setNodeFlagUrl(value: String?) {
        storage?.encode(KEY_NODE_FLAG_URL, value ?: "")
    }

    /**
     * -1 marks "no delay". For example, setNodeDelay(null) stores -1 and the getter then returns
     * null, while setNodeDelay(0) reads back 0. Any negative stored value reads as null.
     */
    fun getNodeDelay(): Int? = storage?.decodeInt(KEY_NODE_DELAY, -1)?.takeIf { it >= 0 }

    fun setNodeDelay(value: Int?) {
        storage?.encode(KEY_NODE_DELAY, value ?: -1)
    }

    /**
     * Unlike getNodeDelay, an unset or nulled value reads as 0. Null comes back only when storage
     * itself is null.
     */
    fun getNodeFree(): Int? = storage?.decodeInt(KEY_NODE_FREE, 0)

    fun setNodeFree(value: Int?) {
        storage?.encode(KEY_NODE_FREE, value ?: 0)
    }

    /**
     * The token is cleared through setToken, so logging out also stops a running VPN and clears
     * the selected server before the node id is removed.
     */
    fun clearAuth() {
        setToken(null)
        storage?.remove(KEY_NODE_ID)
    }

    /**
     * Removes the thirteen user profile keys. The token and the per-user last-node keys are kept.
     * Afterwards the getters return their defaults, for example 1 for the source type and 0 for
     * the VIP levels.
     */
    fun clearUserProfile() {
        storage?.remove(KEY_USER_EMAIL)
        storage?.remove(KEY_USER_BALANCE)
        storage?.remove(KEY_USER_TOTAL_TEAM)
        storage?.remove(KEY_USER_COUPON_COUNT)
        storage?.remove(KEY_USER_VIP_LEVEL)
        storage?.remove(KEY_USER_EXPIRED_AT)
        storage?.remove(KEY_USER_SOURCE_TYPE)
        storage?.remove(KEY_USER_PAID_VIP_LEVEL)
        storage?.remove(KEY_USER_PAID_EXPIRED_AT)
        storage?.remove(KEY_USER_TRIAL_VIP_LEVEL)
        storage?.remove(KEY_USER_TRIAL_EXPIRED_AT)
        storage?.remove(KEY_USER_IDENTITY)
        storage?.remove(KEY_USER_INVITE_CODE)
    }

    /**
     * These const vals are compile-time constants, so declaring them partway through the object
     * has no effect on initialization order.
     */
    private const val KEY_RECHARE_CURRENT = "rechare_current"
    private const val KEY_RECHARGE_TIP = "recharge_tip"
    private const val KEY_BANNERS = "banners"
    private const val KEY_RECHARGE_LIST_CACHE = "recharge_list_cache"
    private const val KEY_RECHARGE_INDEX = "recharge_index"

    private const val KEY_APP_LIST_CACHE = "app_list_cache"

    private const val KEY_WEBSITE = "website"
    private const val KEY_CUSTOMER = "customer"
    private const val KEY_INVITE_URL = "invite_url"
    private const val KEY_PAY_DOMAIN = "pay_domain"
    private const val KEY_SIGN_TIP = "sign_tip"
    private const val KEY_SHARE_TIP = "share_tip"

    fun setRechargeTip(value: String?) {
        storage?.encode(KEY_RECHARGE_TIP, value ?: "")
    }

    fun getRechargeTip(): String? = storage?.decodeString(KEY_RECHARGE_TIP)

    fun setRechareCurrent(value: Int?) {
        storage?.encode(KEY_RECHARE_CURRENT, value ?: 0)
    }

    fun getRechareCurrent(): Int = storage?.decodeInt(KEY_RECHARE_CURRENT, 0) ?: 0

    fun setRechargeBanners(value: String?) {
        // A null value is stored as "[]", an empty JSON array, rather than the "" that the other
        // string setters write.
        storage?.encode(KEY_BANNERS, value ?: "[]")
    }

    fun getRechargeBanners(): String? = storage?.decodeString(KEY_BANNERS)

    fun setRechargeListCache(value: String?) {
        storage?.encode(KEY_RECHARGE_LIST_CACHE, value ?: "")
    }

    fun getRechargeListCache(): String? = storage?.decodeString(KEY_RECHARGE_LIST_CACHE)

    /**
     * The recharge index is a Long and defaults to 0 when unset.
     */
    fun setRechargeIndex(value: Long) {
        storage?.encode(KEY_RECHARGE_INDEX, value)
    }

    fun getRechargeIndex(): Long = storage?.decodeLong(KEY_RECHARGE_INDEX, 0L) ?: 0L

    fun setAppListCache(value: String?) {
        storage?.encode(KEY_APP_LIST_CACHE, value ?: "")
    }

    fun getAppListCache(): String? = storage?.decodeString(KEY_APP_LIST_CACHE)

    /**
     * Stored as a plain boolean. The getter returns false until this is set.
     */
    fun setFirstLaunchPreloadDone(value: Boolean) {
        storage?.encode(KEY_FIRST_LAUNCH_PRELOAD_DONE, value)
    }

    fun isFirstLaunchPreloadDone(): Boolean =
        storage?.decodeBool(KEY_FIRST_LAUNCH_PRELOAD_DONE, false) ?: false

    fun setWebsite(value: String?) {
        storage?.encode(KEY_WEBSITE, value ?: "")
    }

    fun getWebsite(): String? = storage?.decodeString(KEY_WEBSITE)

    fun setCustomer(value: String?) {
        storage?.encode(KEY_CUSTOMER, value ?: "")
    }

    fun getCustomer(): String? = storage?.decodeString(KEY_CUSTOMER)

    fun setInviteUrl(value: String?) {
        storage?.encode(KEY_INVITE_URL, value ?: "")
    }

    fun getInviteUrl(): String? = storage?.decodeString(KEY_INVITE_URL)

    fun setPayDomain(value: String?) {
        storage?.encode(KEY_PAY_DOMAIN, value ?: "")
    }

    fun getPayDomain(): String? = storage?.decodeString(KEY_PAY_DOMAIN)

    fun setSignTip(value: String?) {
        storage?.encode(KEY_SIGN_TIP, value ?: "")
    }

    fun getSignTip(): String? = storage?.decodeString(KEY_SIGN_TIP)

    fun setShareTip(value: String?) {
        storage?.encode(KEY_SHARE_TIP, value ?: "")
    }

    fun getShareTip(): String? = storage?.decodeString(KEY_SHARE_TIP)

    fun setSystemNotice(value: String?) {
        storage?.encode(KEY_SYSTEM_NOTICE, value ?: "")
    }

    fun getSystemNotice(): String? = storage?.decodeString(KEY_SYSTEM_NOTICE)

    /**
     * The notice key is the MD5 hex of the trimmed text, so "Hi " and "Hi" share a counter, while
     * any edited text starts a new count at 0.
     */
    fun getSystemNoticeKey(value: String): String =
        md5(value.trim())

    fun getSystemNoticeShownCount(noticeKey: String): Int =
        storage?.decodeInt(systemNoticeShownCountKey(noticeKey), 0) ?: 0

    /**
     * Returns the new count, so the first call for a notice returns 1 and the second returns 2.
     */
    fun increaseSystemNoticeShownCount(noticeKey: String): Int {
        val next = getSystemNoticeShownCount(noticeKey) + 1
        storage?.encode(systemNoticeShownCountKey(noticeKey), next)
        return next
    }

    private fun systemNoticeShownCountKey(noticeKey: String): String {
        val identity = getUserEmail()
            ?.trim()
            ?.lowercase()
            ?.takeIf { it.isNotBlank() }
            ?: getUserInviteCode()
                ?.trim()
                ?.lowercase()
                ?.takeIf { it.isNotBlank() }
            ?: getToken()
                ?.trim()
                ?.takeIf { it.isNotBlank() }
            ?: "anonymous"
        return "$KEY_SYSTEM_NOTICE_SHOWN_COUNT_PREFIX${md5(identity)}_$noticeKey"
    }

    /**
     * "%02x" turns each of the 16 digest bytes, negative ones included, into two lowercase hex
     * digits, giving a 32-character string.
     */
    private fun md5(value: String): String =
        MessageDigest.getInstance("MD5")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { byte -> "%02x".format(byte) }

    fun setAndroidVersion(value: Int?) {
        storage?.encode(KEY_ANDROID_VERSION, value ?: 0)
    }

    fun getAndroidVersion(): Int = storage?.decodeInt(KEY_ANDROID_VERSION, 0) ?: 0

    fun setAndroidUpdate(value: String?) {
        storage?.encode(KEY_ANDROID_UPDATE, value ?: "")
    }

    fun getAndroidUpdate(): String? = storage?.decodeString(KEY_ANDROID_UPDATE)

    fun setAndroidNote(value: String?) {
        storage?.encode(KEY_ANDROID_NOTE, value ?: "")
    }

    fun getAndroidNote(): String? = storage?.decodeString(KEY_ANDROID_NOTE)

    /**
     * The skip date is stored as an opaque string, and null is stored as "".
     */
    fun setAndroidUpdateSkipDate(value: String?) {
        storage?.encode(KEY_ANDROID_UPDATE_SKIP_DATE, value ?: "")
    }

    fun getAndroidUpdateSkipDate(): String? = storage?.decodeString(KEY_ANDROID_UPDATE_SKIP_DATE)

    fun setNotificationPrompted(value: Boolean) {
        storage?.encode(KEY_NOTIFICATION_PROMPTED, value)
    }

    /**
     * Defaults to false, so the prompt is treated as not yet shown until set.
     */
    fun getNotificationPrompted(): Boolean = storage?.decodeBool(KEY_NOTIFICATION_PROMPTED, false) ?: false

    fun setUserEmail(value: String?) {
        storage?.encode(KEY_USER_EMAIL, value ?: "")
    }

    fun getUserEmail(): String? = storage?.decodeString(KEY_USER_EMAIL)

    fun setUserBalance(value: Double?) {
        storage?.encode(KEY_USER_BALANCE, value ?: 0.0)
    }

    /**
     * If decodeDouble throws, the value is read again as an Int and widened. For example, a stored
     * 5 comes back as 5.0. If storage is unavailable, the result is 0.0.
     */
    fun getUserBalance(): Double {
        val store = storage ?: return 0.0
        return runCatching { store.decodeDouble(KEY_USER_BALANCE, 0.0) }
            .getOrElse { store.decodeInt(KEY_USER_BALANCE, 0).toDouble() }
    }

    fun setUserTotalTeam(value: Int?) {
        storage?.encode(KEY_USER_TOTAL_TEAM, value ?: 0)
    }

    fun getUserTotalTeam(): Int = storage?.decodeInt(KEY_USER_TOTAL_TEAM, 0) ?: 0

    fun setUserCouponCount(value: Int?) {
        storage?.encode(KEY_USER_COUPON_COUNT, value ?: 0)
    }

    fun getUserCouponCount(): Int = storage?.decodeInt(KEY_USER_COUPON_COUNT, 0) ?: 0

    fun setUserVipLevel(value: Int?) {
        storage?.encode(KEY_USER_VIP_LEVEL, value ?: 0)
    }

    fun getUserVipLevel(): Int = storage?.decodeInt(KEY_USER_VIP_LEVEL, 0) ?: 0

    fun setUserExpiredAt(value: Long?) {
        storage?.encode(KEY_USER_EXPIRED_AT, value ?: 0L)
    }

    fun getUserExpiredAt(): Long = storage?.decodeLong(KEY_USER_EXPIRED_AT, 0L) ?: 0L

    fun setUserSourceType(value: Int?) {
        // Null becomes 1, not 0, and the getter also defaults to 1. Unset and nulled therefore
        // read the same.
        storage?.encode(KEY_USER_SOURCE_TYPE, value ?: 1)
    }

    fun getUserSourceType(): Int = storage?.decodeInt(KEY_USER_SOURCE_TYPE, 1) ?: 1

    fun setUserPaidVipLevel(value: Int?) {
        storage?.encode(KEY_USER_PAID_VIP_LEVEL, value ?: 0)
    }

    fun getUserPaidVipLevel(): Int = storage?.decodeInt(KEY_USER_PAID_VIP_LEVEL, 0) ?: 0

    fun setUserPaidExpiredAt(value: Long?) {
        storage?.encode(KEY_USER_PAID_EXPIRED_AT, value ?: 0L)
    }

    fun getUserPaidExpiredAt(): Long = storage?.decodeLong(KEY_USER_PAID_EXPIRED_AT, 0L) ?: 0L

    fun setUserTrialVipLevel(value: Int?) {
        storage?.encode(KEY_USER_TRIAL_VIP_LEVEL, value ?: 0)
    }

    fun getUserTrialVipLevel(): Int = storage?.decodeInt(KEY_USER_TRIAL_VIP_LEVEL, 0) ?: 0

    fun setUserTrialExpiredAt(value: Long?) {
        storage?.encode(KEY_USER_TRIAL_EXPIRED_AT, value ?: 0L)
    }

    fun getUserTrialExpiredAt(): Long = storage?.decodeLong(KEY_USER_TRIAL_EXPIRED_AT, 0L) ?: 0L

    fun setUserIdentity(value: Int?) {
        storage?.encode(KEY_USER_IDENTITY, value ?: 0)
    }

    fun getUserIdentity(): Int = storage?.decodeInt(KEY_USER_IDENTITY, 0) ?: 0

    fun setUserInviteCode(value: String?) {
        storage?.encode(KEY_USER_INVITE_CODE, value ?: "")
    }

    fun getUserInviteCode(): String? = storage?.decodeString(KEY_USER_INVITE_CODE)

    fun setNodeListCache(value: String?) {
        storage?.encode(KEY_NODE_LIST_CACHE, value ?: "")
    }

    fun getNodeListCache(): String? = storage?.decodeString(KEY_NODE_LIST_CACHE)

    fun setNodeListIndex(value: Long) {
        storage?.encode(KEY_NODE_LIST_INDEX, value)
    }

    fun getNodeListIndex(): Long = storage?.decodeLong(KEY_NODE_LIST_INDEX, 0L) ?: 0L

    fun setHomeGuideShown(value: Boolean) {
        storage?.encode(KEY_HOME_GUIDE_SHOWN, value)
    }

    fun isHomeGuideShown(): Boolean = storage?.decodeBool(KEY_HOME_GUIDE_SHOWN, false) ?: false

    fun setRewardGuideShown(value: Boolean) {
        storage?.encode(KEY_REWARD_GUIDE_SHOWN, value)
    }

    fun isRewardGuideShown(): Boolean = storage?.decodeBool(KEY_REWARD_GUIDE_SHOWN, false) ?: false

    fun setBuyGuideShown(value: Boolean) {
        storage?.encode(KEY_BUY_GUIDE_SHOWN, value)
    }

    fun isBuyGuideShown(): Boolean = storage?.decodeBool(KEY_BUY_GUIDE_SHOWN, false) ?: false

    fun setQuestionListCache(value: String?) {
        storage?.encode(KEY_QUESTION_LIST_CACHE, value ?: "")
    }

    fun getQuestionListCache(): String? = storage?.decodeString(KEY_QUESTION_LIST_CACHE)

    fun setQuestionListReady(value: Boolean) {
        storage?.encode(KEY_QUESTION_LIST_READY, value)
    }

    fun isQuestionListReady(): Boolean = storage?.decodeBool(KEY_QUESTION_LIST_READY, false) ?: false

    /**
     * Records the wall-clock start time that isVpnStartingFresh and setToken check.
     */
    fun markVpnStarting() {
        storage?.encode(KEY_VPN_STARTING_AT, System.currentTimeMillis())
    }

    fun clearVpnStarting() {
        storage?.remove(KEY_VPN_STARTING_AT)
    }

    /**
     * Age is measured with the wall clock. For example, a start 10,000 ms ago is fresh, while
     * 20,000 ms ago is not. A negative age, from a clock moved backwards, falls outside
     * 0..maxAgeMs and returns false. An unset mark also returns false.
     */
    fun isVpnStartingFresh(maxAgeMs: Long = 15_000L): Boolean {
        val startedAt = storage?.decodeLong(KEY_VPN_STARTING_AT, 0L) ?: 0L
        if (startedAt <= 0L) return false
        val age = System.currentTimeMillis() - startedAt
        return age in 0..maxAgeMs
    }

    fun getNodeConnectDiagnostics(): String? = storage?.decodeString(KEY_NODE_CONNECT_DIAGNOSTICS)

    fun setNodeConnectDiagnostics(value: String?) {
        // Null or blank text removes the key, so the getter then returns null rather than an empty
        // string.
        if (value.isNullOrBlank()) {
            storage?.remove(KEY_NODE_CONNECT_DIAGNOSTICS)
        } else {
            storage?.encode(KEY_NODE_CONNECT_DIAGNOSTICS, value)
        }
    }

    // Property forms of the get/set functions above, as most callers use them.
    fun clearBaseUrl() { storage?.remove(KEY_BASE_URL) }
    var token: String? @JvmName("token") get() = getToken() @JvmName("token") set(v) = setToken(v)
    /**
     * Assigning null stores "", because the value passes through orEmpty before setBaseUrl.
     */
    var baseUrl: String? @JvmName("baseUrl") get() = getBaseUrl() @JvmName("baseUrl") set(v) = setBaseUrl(v.orEmpty())
    var nodeId: Int @JvmName("nodeId") get() = getNodeId() @JvmName("nodeId") set(v) = setNodeId(v)
    var nodeName: String? @JvmName("nodeName") get() = getNodeName() @JvmName("nodeName") set(v) = setNodeName(v)
    var nodeFlagUrl: String? @JvmName("nodeFlagUrl") get() = getNodeFlagUrl() @JvmName("nodeFlagUrl") set(v) = setNodeFlagUrl(v)
    var nodeDelay: Int? @JvmName("nodeDelay") get() = getNodeDelay() @JvmName("nodeDelay") set(v) = setNodeDelay(v)
    var nodeFree: Int? @JvmName("nodeFree") get() = getNodeFree() @JvmName("nodeFree") set(v) = setNodeFree(v)
    var rechargeTip: String? @JvmName("rechargeTip") get() = getRechargeTip() @JvmName("rechargeTip") set(v) = setRechargeTip(v)
    /**
     * Declared Int?, but the getter never returns null, since it reads 0 when the key is unset.
     */
    var rechareCurrent: Int? @JvmName("rechareCurrent") get() = getRechareCurrent() @JvmName("rechareCurrent") set(v) = setRechareCurrent(v)
    var rechargeBanners: String? @JvmName("rechargeBanners") get() = getRechargeBanners() @JvmName("rechargeBanners") set(v) = setRechargeBanners(v)
    /**
     * The "Property" suffix on the JVM name avoids a clash with the function
     * isFirstLaunchPreloadDone(), which the default getter name would duplicate.
     */
    var isFirstLaunchPreloadDone: Boolean @JvmName("isFirstLaunchPreloadDoneProperty") get() = isFirstLaunchPreloadDone() @JvmName("isFirstLaunchPreloadDoneProperty") set(v) = setFirstLaunchPreloadDone(v)
    var website: String? @JvmName("website") get() = getWebsite() @JvmName("website") set(v) = setWebsite(v)
    var customer: String? @JvmName("customer") get() = getCustomer() @JvmName("customer") set(v) = setCustomer(v)
    var inviteUrl: String? @JvmName("inviteUrl") get() = getInviteUrl() @JvmName("inviteUrl") set(v) = setInviteUrl(v)
    var payDomain: String? @JvmName("payDomain") get() = getPayDomain() @JvmName("payDomain") set(v) = setPayDomain(v)
    var signTip: String? @JvmName("signTip") get() = getSignTip() @JvmName("signTip") set(v) = setSignTip(v)
    var shareTip: String? @JvmName("shareTip") get() = getShareTip() @JvmName("shareTip") set(v) = setShareTip(v)
    var systemNotice: String? @JvmName("systemNotice") get() = getSystemNotice() @JvmName("systemNotice") set(v) = setSystemNotice(v)
    var androidVersion: Int? @JvmName("androidVersion") get() = getAndroidVersion() @JvmName("androidVersion") set(v) = setAndroidVersion(v)
    var androidUpdate: String? @JvmName("androidUpdate") get() = getAndroidUpdate() @JvmName("androidUpdate") set(v) = setAndroidUpdate(v)
    var androidNote: String? @JvmName("androidNote") get() = getAndroidNote() @JvmName("androidNote") set(v) = setAndroidNote(v)
    var userEmail: String? @JvmName("userEmail") get() = getUserEmail() @JvmName("userEmail") set(v) = setUserEmail(v)
    /**
     * Reads use the Int fallback in getUserBalance, and assigning null stores 0.0.
     */
    var userBalance: Double? @JvmName("userBalance") get() = getUserBalance() @JvmName("userBalance") set(v) = setUserBalance(v)
    var userTotalTeam: Int? @JvmName("userTotalTeam") get() = getUserTotalTeam() @JvmName("userTotalTeam") set(v) = setUserTotalTeam(v)
    var userCouponCount: Int? @JvmName("userCouponCount") get() = getUserCouponCount() @JvmName("userCouponCount") set(v) = setUserCouponCount(v)
    var userVipLevel: Int? @JvmName("userVipLevel") get() = getUserVipLevel() @JvmName("userVipLevel") set(v) = setUserVipLevel(v)
    var userExpiredAt: Long? @JvmName("userExpiredAt") get() = getUserExpiredAt() @JvmName("userExpiredAt") set(v) = setUserExpiredAt(v)
    /**
     * Non-null because both the getter and the setter fall back to 1.
     */
    var userSourceType: Int @JvmName("userSourceType") get() = getUserSourceType() @JvmName("userSourceType") set(v) = setUserSourceType(v)
    var userPaidVipLevel: Int? @JvmName("userPaidVipLevel") get() = getUserPaidVipLevel() @JvmName("userPaidVipLevel") set(v) = setUserPaidVipLevel(v)
    var userPaidExpiredAt: Long? @JvmName("userPaidExpiredAt") get() = getUserPaidExpiredAt() @JvmName("userPaidExpiredAt") set(v) = setUserPaidExpiredAt(v)
    var userTrialVipLevel: Int? @JvmName("userTrialVipLevel") get() = getUserTrialVipLevel() @JvmName("userTrialVipLevel") set(v) = setUserTrialVipLevel(v)
    var userTrialExpiredAt: Long? @JvmName("userTrialExpiredAt") get() = getUserTrialExpiredAt() @JvmName("userTrialExpiredAt") set(v) = setUserTrialExpiredAt(v)
    var userIdentity: Int? @JvmName("userIdentity") get() = getUserIdentity() @JvmName("userIdentity") set(v) = setUserIdentity(v)
    var userInviteCode: String? @JvmName("userInviteCode") get() = getUserInviteCode() @JvmName("userInviteCode") set(v) = setUserInviteCode(v)
    /**
     * homeGuideShown and isHomeGuideShown read and write the same key, so either name works.
     */
    var homeGuideShown: Boolean @JvmName("homeGuideShown") get() = isHomeGuideShown() @JvmName("homeGuideShown") set(v) = setHomeGuideShown(v)
    var isHomeGuideShown: Boolean @JvmName("isHomeGuideShownProperty") get() = isHomeGuideShown() @JvmName("isHomeGuideShownProperty") set(v) = setHomeGuideShown(v)
    var rewardGuideShown: Boolean @JvmName("rewardGuideShown") get() = isRewardGuideShown() @JvmName("rewardGuideShown") set(v) = setRewardGuideShown(v)
    var isRewardGuideShown: Boolean @JvmName("isRewardGuideShownProperty") get() = isRewardGuideShown() @JvmName("isRewardGuideShownProperty") set(v) = setRewardGuideShown(v)
    var buyGuideShown: Boolean @JvmName("buyGuideShown") get() = isBuyGuideShown() @JvmName("buyGuideShown") set(v) = setBuyGuideShown(v)
    var questionListCache: String? @JvmName("questionListCache") get() = getQuestionListCache() @JvmName("questionListCache") set(v) = setQuestionListCache(v)
    var questionListReady: Boolean @JvmName("questionListReady") get() = isQuestionListReady() @JvmName("questionListReady") set(v) = setQuestionListReady(v)
    /**
     * Assigning blank text deletes the stored diagnostics instead of saving an empty string.
     */
    var nodeConnectDiagnostics: String? @JvmName("nodeConnectDiagnostics") get() = getNodeConnectDiagnostics() @JvmName("nodeConnectDiagnostics") set(v) = setNodeConnectDiagnostics(v)
}
