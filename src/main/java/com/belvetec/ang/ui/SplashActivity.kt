/*
 * Splash screen that either yields to an existing task, jumps straight to Home, or, once its
 * window gains focus, fetches setup data before opening Home. The startup runs on an IO coroutine:
 * the clipboard invite is read, base config is copied into ApiStorage, and then either a device
 * report is sent or a tourist account is registered. Every path that completes ends in toIndex,
 * which sets AngApplication.hasLaunched so later launches in the same process skip this work. The
 * website label is first filled from the cached ApiStorage value and refreshed after the config
 * arrives.
 */
package com.belvetec.ang.ui

import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.belvetec.ang.AngApplication
import com.belvetec.ang.BuildConfig
import com.belvetec.ang.R
import com.belvetec.ang.network.ApiService
import com.belvetec.ang.network.ApiStorage
import com.belvetec.ang.util.AppScope
import com.belvetec.ang.util.DeviceIdentityProvider
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Splash activity.
 */
class SplashActivity : AppCompatActivity() {
    private lateinit var customerEntry: View
    private lateinit var websiteText: TextView
    private var initStarted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UiSystemBars.applyNodeListStyle(this.window)

        // A launcher intent reaching an activity that is not the task root means the app's task
        // already holds activities, so this copy closes and leaves that stack in front instead of
        // starting a second splash.
        if (!isTaskRoot && intent?.action == Intent.ACTION_MAIN && intent?.hasCategory(Intent.CATEGORY_LAUNCHER) == true) {
            finish()
            return
        }

        // hasLaunched is set only by toIndex, so once startup has run in this process the splash
        // opens Home directly, without config or registration.
        if (AngApplication.hasLaunched) {
            startActivity(Intent(this, HomeActivity::class.java))
            finish()
            return
        }

        // The views must be bound before bindCachedLinks and bindActions, because both use the
        // lateinit view fields.
        setContentView(R.layout.activity_splash)
        bindViews()
        bindCachedLinks()
        bindActions()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The clipboard can be read only once the window has focus, so the start waits for it. It
        // runs once per screen and is cancelled with it, so a recreated splash starts its own.
        if (!hasFocus || initStarted || isFinishing) return
        initStarted = true
        // Clipboard and network work runs off the main thread. A failure is logged and Home still
        // opens, as it does when a request fails.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val (inviteCode, fromAd) = getClipboardInvite()
                baseConfigAndInit(inviteCode, fromAd)
            } catch (t: Throwable) {
                Log.e(TAG, "splash init failed", t)
                // A cancellation comes from this screen's scope ending, so Home is not opened for
                // it; any other failure still reaches Home.
                if (t !is CancellationException) toIndex()
            }
        }
    }

    private fun bindViews() {
        customerEntry = findViewById(R.id.customerEntry)
        websiteText = findViewById(R.id.tvWebsite)
    }

    private fun bindCachedLinks() {
        applyWebsite(ApiStorage.website)
    }

    private fun bindActions() {
        customerEntry.setOnClickListener {
            openExternalUrl(ApiStorage.customer)
        }
        websiteText.setOnClickListener {
            openExternalUrl(ApiStorage.website)
        }
    }

    /**
     * Each field becomes null when data, the key or a JSON null is missing, and that null
     * overwrites the stored value. Only website and customer keep their old value on blank input.
     * A field of an unexpected JSON type can make the Gson accessor throw, which lands in the
     * catch in onWindowFocusChanged.
     */
    private suspend fun baseConfigAndInit(inviteCode: String?, fromAd: String?) {
        val response = ApiService.baseConfig()
        Log.i(TAG, "baseConfig response: $response")
        val data = response.data?.asJsonObject

        val rechargeTip = data?.get("recharge_tip")?.takeUnless { it.isJsonNull }?.asString
        // Banners are stored as raw JSON text, and only when they form an array; any other type
        // gives null instead of throwing.
        val rechargeBanners = data?.get("banners")?.takeUnless { it.isJsonNull || !it.isJsonArray }?.toString()
        val website = data?.get("website")?.takeUnless { it.isJsonNull }?.asString
        val customer = data?.get("customer")?.takeUnless { it.isJsonNull }?.asString
        val inviteUrl = data?.get("invite_url")?.takeUnless { it.isJsonNull }?.asString
        val payDomain = data?.get("pay_domain")?.takeUnless { it.isJsonNull }?.asString
        val signTip = data?.get("sign_tip")?.takeUnless { it.isJsonNull }?.asString
        val shareTip = data?.get("share_tip")?.takeUnless { it.isJsonNull }?.asString
        val systemNotice = data?.get("systemNotice")?.takeUnless { it.isJsonNull }?.asString

        // The "rechare_current" key wins, and "recharge_current" is read only when the first is
        // absent or null; for example {"recharge_current":3} stores 3.
        val rechareCurrent = data?.get("rechare_current")
            ?.takeUnless { it.isJsonNull }
            ?.asInt
            ?: data?.get("recharge_current")?.takeUnless { it.isJsonNull }?.asInt

        ApiStorage.rechargeTip = rechargeTip
        ApiStorage.rechareCurrent = rechareCurrent
        ApiStorage.rechargeBanners = rechargeBanners
        updateCachedString(website) { ApiStorage.website = it }
        updateCachedString(customer) { ApiStorage.customer = it }
        ApiStorage.inviteUrl = inviteUrl
        ApiStorage.payDomain = payDomain
        ApiStorage.signTip = signTip
        ApiStorage.shareTip = shareTip
        ApiStorage.systemNotice = systemNotice

        // applyWebsite writes a view, so it runs on Main. It reads ApiStorage rather than the
        // local value so that a blank server field still shows the cached site.
        withContext(Dispatchers.Main) {
            applyWebsite(ApiStorage.website)
        }

        val androidVersion =
            data?.get("android_version")?.takeUnless { it.isJsonNull }?.asInt
        val androidUpdate =
            data?.get("android_update")?.takeUnless { it.isJsonNull }?.asString
        val androidNote =
            data?.get("android_note")?.takeUnless { it.isJsonNull }?.asString
        val androidPackageType =
            data?.get("android_package_type")?.takeUnless { it.isJsonNull }?.asInt

        ApiStorage.androidVersion = androidVersion
        ApiStorage.androidUpdate = androidUpdate
        ApiStorage.androidNote = androidNote

        // A newer server version is only logged here; the three fields are stored for other
        // screens to act on.
        if (androidVersion != null && androidVersion > BuildConfig.VERSION_CODE) {
            Log.i(
                TAG,
                "update available: version=$androidVersion, url=$androidUpdate, packageType=$androidPackageType"
            )
        }

        init(inviteCode, fromAd)
    }

    /**
     * Null or blank input is dropped so that it cannot wipe a cached link; " a.com " is stored as
     * "a.com".
     */
    private fun updateCachedString(value: String?, setter: (String) -> Unit) {
        val normalized = value?.trim().orEmpty()
        if (normalized.isNotEmpty()) {
            setter(normalized)
        }
    }

    private fun applyWebsite(website: String?) {
        val normalized = website?.trim().orEmpty()
        val displayValue = normalized
            .ifEmpty { "SAMPLEVPN.example" }
            .removePrefix("https://")
            .removePrefix("http://")
        websiteText.text = "官网:$displayValue"
    }

    private fun openExternalUrl(rawUrl: String?) {
        val url = rawUrl?.trim().orEmpty()
        if (url.isEmpty()) {
            return
        }
        val finalUrl = if (url.startsWith("http://") || url.startsWith("https://")) {
            url
        } else {
            "http://$url"
        }
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl)))
    }

    /**
     * With a stored token, the device report is launched on AppScope.io so it can outlive this
     * activity, and Home opens without waiting for it. Without a token, a tourist registration is
     * sent and Home opens after it returns.
     */
    private suspend fun init(inviteCode: String?, fromAd: String?) {
        val identity = DeviceIdentityProvider.get(this)
        // A missing, empty or whitespace-only source falls back to the default tag.
        val normalizedFromAd = fromAd?.trim().takeUnless { it.isNullOrEmpty() } ?: "sulian"
        val token = ApiStorage.token
        if (!token.isNullOrBlank()) {
            AppScope.io.launch {
                try {
                    userDevice(identity)
                } catch (t: Throwable) {
                    Log.e(TAG, "userDevice failed", t)
                }
            }
            toIndex()
            return
        }

        val params = mutableMapOf<String, Any?>(
            "admin_id" to 7,
            "invite_code" to inviteCode,
            "from_ad" to normalizedFromAd,
            "is_quit" to false,
            "device_platform" to "android",
            "device_version" to Build.VERSION.RELEASE,
            "device_name" to listOfNotNull(
                Build.BRAND?.uppercase(Locale.ROOT),
                Build.MODEL,
            ).joinToString("-"),
        ).apply {
            // Identity fields are added last, so they replace any entry above that has the same
            // key.
            putAll(identity.requestFields())
        }

        val response = ApiService.touristRegister(params)
        // The token is set to null when the response has no token, and Home opens either way, so
        // the next launch registers again.
        ApiStorage.token = response.data?.asJsonObject?.get("token")?.takeUnless { it.isJsonNull }?.asString
        toIndex()
    }

    /**
     * app_version is sent as the version code in string form, alongside the identity fields.
     */
    private suspend fun userDevice(identity: DeviceIdentityProvider.DeviceIdentity) {
        ApiService.userDevice(
            identity.requestFields() + ("app_version" to "${BuildConfig.VERSION_CODE}")
        )
    }

    /**
     * The flag is set before the switch to Main, and finish keeps the splash off the back stack
     * behind Home.
     */
    private suspend fun toIndex() {
        AngApplication.hasLaunched = true
        withContext(Dispatchers.Main) {
            startActivity(Intent(this@SplashActivity, HomeActivity::class.java))
            finish()
        }
    }

    /**
     * The stored node id changes only when the response carries one, while name, flag, delay and
     * free are overwritten even with null.
     */
    private suspend fun defaultNode() {
        val nodeIdValue = ApiStorage.nodeId
        val response = ApiService.defaultNode(mapOf("node_id" to nodeIdValue))
        val data = response.data?.takeIf { it.isJsonObject }?.asJsonObject

        val id = data?.get("id")?.asInt
        val name = data?.get("name")?.takeUnless { it.isJsonNull }?.asString
        val flagUrl = data?.get("flag_url")?.takeUnless { it.isJsonNull }?.asString
        val delay = data?.get("delay")?.takeUnless { it.isJsonNull }?.asInt
        val free = data?.get("free")?.takeUnless { it.isJsonNull }?.asInt

        if (id != null) {
            ApiStorage.nodeId = id
        }
        ApiStorage.nodeName = name
        ApiStorage.nodeFlagUrl = flagUrl
        ApiStorage.nodeDelay = delay
        ApiStorage.nodeFree = free
    }

    @Suppress("TooGenericExceptionCaught")
    private fun getClipboardInvite(): Pair<String?, String?> {
        return try {
            val clipboard = getSystemService(ClipboardManager::class.java)
            val text = clipboard?.primaryClip?.getItemAt(0)?.text?.toString().orEmpty().trim()
            if (text.startsWith("code=")) {
                val parts = text.split("=")
                parts.getOrNull(1) to parts.getOrNull(2)
            } else {
                null to null
            }
        } catch (e: Exception) {
            Log.w(TAG, "getClipboardInvite failed", e)
            null to null
        }
    }

    private companion object {
        private const val TAG = "vpnclient.example"
    }
}
