/*
 * Runs the email login screen. It binds the views, pads the content below the status bar and wires
 * the buttons to open other screens or pages. On submit it checks the agreement box, the email and
 * the password, then builds request parameters on the IO dispatcher from the form, device details
 * and identity fields, and calls emailLogin. A 200 reply stores the token, loads the user profile
 * into ApiStorage, opens HomeActivity and finishes. While a request is in flight, openClick, the
 * disabled button and the loading mask block a second submit, and the finally block clears all
 * three.
 */
package com.belvetec.ang.ui

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Patterns
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.google.gson.JsonObject
import com.belvetec.ang.R
import com.belvetec.ang.network.ApiService
import com.belvetec.ang.network.ApiStorage
import com.belvetec.ang.util.DeviceIdentityProvider
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginActivity : AppCompatActivity() {
    private lateinit var loginContent: View
    /**
     * Read in bindViews before any insets arrive, so the insets listener always adds the status
     * bar height to the layout's own padding.
     */
    private var basePaddingTop = 0
    private lateinit var btnBack: View
    private lateinit var btnCustomer: View
    private lateinit var btnLogin: View
    private lateinit var btnRegister: View
    private lateinit var btnActivationLogin: View
    private lateinit var agreeItem: View
    private lateinit var ivChecked: ImageView
    private lateinit var ivUnchecked: ImageView
    private lateinit var tvUserAgreement: TextView
    private lateinit var tvPrivacy: TextView
    private lateinit var etEmail: EditText
    private lateinit var etPassword: EditText
    private lateinit var loadingMask: View

    /**
     * Starts true, so the agreement box shows as checked when the screen opens.
     */
    private var isAgree = true
    /**
     * False only while a login request is running.
     */
    private var openClick = true
    /**
     * Holds the last toast so the next message can cancel it.
     */
    private var activeToast: Toast? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UiSystemBars.applyNodeListStyle(window)
        setContentView(R.layout.activity_login)

        // bindViews must run first because every later step reads the lateinit views it sets.
        bindViews()
        applyWindowInsets()
        updateAgreeIcon()
        setupListeners()
    }

    private fun bindViews() {
        loginContent = findViewById(R.id.loginContent)
        basePaddingTop = loginContent.paddingTop
        btnBack = findViewById(R.id.btnBack)
        btnCustomer = findViewById(R.id.btnCustomer)
        btnLogin = findViewById(R.id.btnLogin)
        btnRegister = findViewById(R.id.btnRegister)
        btnActivationLogin = findViewById(R.id.btnActivationLogin)
        agreeItem = findViewById(R.id.agreeItem)
        ivChecked = findViewById(R.id.ivChecked)
        ivUnchecked = findViewById(R.id.ivUnchecked)
        tvUserAgreement = findViewById(R.id.tvUserAgreement)
        tvPrivacy = findViewById(R.id.tvPrivacy)
        etEmail = findViewById(R.id.etEmail)
        etPassword = findViewById(R.id.etPassword)
        loadingMask = findViewById(R.id.loginLoadingMask)
    }

    private fun applyWindowInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(loginContent) { v, insets ->
            val statusBarInset = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            // Top padding is the saved base plus the inset, for example 16 + 24 = 40 px. Reading
            // v.paddingTop instead would add the inset again on each dispatch.
            v.setPadding(v.paddingStart, basePaddingTop + statusBarInset, v.paddingEnd, v.paddingBottom)
            insets
        }
        // Asks for an insets pass now, so the listener runs without waiting for a later change.
        loginContent.requestApplyInsets()
    }

    private fun setupListeners() {
        btnBack.setOnClickListener { finish() }
        btnCustomer.setOnClickListener { openExternalUrl(ApiStorage.customer, "在线客服") }
        btnLogin.setOnClickListener { submitLogin() }
        btnRegister.setOnClickListener { startActivity(Intent(this, RegisterActivity::class.java)) }
        btnActivationLogin.setOnClickListener {
            startActivity(Intent(this, ActivationLoginActivity::class.java))
        }

        agreeItem.setOnClickListener {
            isAgree = !isAgree
            updateAgreeIcon()
        }
        tvUserAgreement.setOnClickListener { openRichText("用户协议", "userAgreement") }
        tvPrivacy.setOnClickListener { openRichText("隐私政策", "privacyPolicy") }
    }

    private fun updateAgreeIcon() {
        // INVISIBLE keeps both icons' layout space, so swapping them does not move the row.
        ivChecked.visibility = if (isAgree) View.VISIBLE else View.INVISIBLE
        ivUnchecked.visibility = if (isAgree) View.INVISIBLE else View.VISIBLE
    }

    private fun submitLogin() {
        if (!isAgree) {
            showToast("请先同意用户协议与隐私政策")
            return
        }
        val email = etEmail.text?.toString()?.trim().orEmpty()
        val password = etPassword.text?.toString()?.trim().orEmpty()
        if (email.length < 6 || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showToast("邮箱格式不正确")
            return
        }
        // The length is checked after trimming, so " 1234567 " counts as 7 characters and fails.
        if (password.length < 8) {
            showToast("密码不正确")
            return
        }
        // This check comes after validation, so a rejected form never locks the button.
        if (!openClick) return
        openClick = false
        btnLogin.isEnabled = false
        setLoading(true)

        lifecycleScope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    val identity = DeviceIdentityProvider.get(this@LoginActivity)
                    // Built off the main thread. For example, BRAND "google" and MODEL "Pixel 7"
                    // give device_name "GOOGLE-Pixel 7", and listOfNotNull drops a null part.
                    val params = mutableMapOf<String, Any?>(
                        "email" to email,
                        "password" to password,
                        "device_platform" to "android",
                        "device_version" to (Build.VERSION.RELEASE ?: ""),
                        "device_name" to listOfNotNull(
                            Build.BRAND?.uppercase(Locale.ROOT),
                            Build.MODEL
                        ).joinToString("-")
                    )
                    // Added last, so an identity field with the same key replaces the value above.
                    params.putAll(identity.requestFields())
                    ApiService.emailLogin(params)
                }
                // Shows the server's msg, or a fallback if it is null. The finally block still
                // resets the button and the mask.
                if (response.code != 200) {
                    showToast(response.msg ?: "登录失败")
                    return@launch
                }

                // The token becomes null if it is missing or JSON null. If data is not an object,
                // asJsonObject throws and the catch shows the failure toast.
                ApiStorage.token = response.data?.asJsonObject?.get("token")?.takeUnless { it.isJsonNull }?.asString
                // If this throws, the catch runs, so the token stays stored but the screen does
                // not navigate.
                refreshUserInfo()
                showToast("登录成功")
                val intent = Intent(this@LoginActivity, HomeActivity::class.java).apply {
                    putExtra(HomeActivity.EXTRA_TARGET_TAB, "home")
                    // If a HomeActivity is already in the task, these flags reuse it and clear the
                    // activities above it.
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                }
                startActivity(intent)
                finish()
            } catch (e: Exception) {
                showToast("登录失败")
            } finally {
                openClick = true
                btnLogin.isEnabled = true
                setLoading(false)
            }
        }
    }

    private suspend fun refreshUserInfo() {
        // A non-200 code or data that is not an object returns early and leaves the stored profile
        // unchanged.
        val resp = withContext(Dispatchers.IO) { ApiService.fetchUserInfo() }
        if (resp.code != 200) return
        val data = resp.data?.takeIf { it.isJsonObject }?.asJsonObject ?: return

        // Treats a missing key and a JSON null the same way, returning null for both.
        fun opt(name: String) = data.get(name)?.takeIf { !it.isJsonNull }
        val email = opt("email")?.asString
        // Balance may arrive as a number or as a numeric string
        val balance = opt("balance")?.let { element ->
            runCatching { element.asDouble }.recoverCatching {
                element.asString.toDouble()
            }.getOrNull()
        }
        // asInt and asLong throw on text that is not a number, and the exception reaches the catch
        // in submitLogin.
        val totalTeam = opt("total_team")?.asInt
        val couponCount = extractCouponCount(data)
        val vipLevel = opt("vip_level")?.asInt
        val expiredAt = opt("expired_at")?.asLong
        val identity = opt("identity")?.asInt
        val inviteCode = opt("invite_code")?.asString

        // Written only after every field parsed. A field missing from the reply overwrites the
        // stored value with null.
        ApiStorage.userEmail = email
        ApiStorage.userBalance = balance
        ApiStorage.userTotalTeam = totalTeam
        ApiStorage.userCouponCount = couponCount
        ApiStorage.userVipLevel = vipLevel
        ApiStorage.userExpiredAt = expiredAt
        ApiStorage.userIdentity = identity
        ApiStorage.userInviteCode = inviteCode
    }

    private fun extractCouponCount(data: JsonObject): Int? {
        // Keys are tried in order and the first non-null one wins. With coupon_num 3 and a coupons
        // list of 5, the result is 3.
        val countKeys = listOf("coupon_count", "coupon_num", "coupon_nums", "coupons_count")
        for (key in countKeys) {
            data.get(key)?.takeIf { !it.isJsonNull }?.let { return it.asInt }
        }
        // Fall back to "coupons", either a list of coupons or a plain count
        val couponsValue = data.get("coupons")?.takeIf { !it.isJsonNull } ?: return null
        return when {
            // An array is counted by its size, a primitive is read as a number, and an object
            // gives null.
            couponsValue.isJsonArray -> couponsValue.asJsonArray.size()
            couponsValue.isJsonPrimitive -> couponsValue.asInt
            else -> null
        }
    }

    private fun showToast(message: String) {
        // Cancelling first makes a quick new message replace the shown toast instead of queueing
        // behind it.
        activeToast?.cancel()
        activeToast = Toast.makeText(this, message, Toast.LENGTH_SHORT).also { it.show() }
    }

    private fun setLoading(loading: Boolean) {
        loadingMask.isVisible = loading
    }

    private fun openExternalUrl(rawUrl: String?, label: String) {
        val target = rawUrl?.trim().orEmpty()
        if (target.isEmpty()) {
            // A null or blank URL shows the label with a notice and opens nothing.
            showToast("$label 功能待接入")
            return
        }
        val url = if (target.startsWith("http://") || target.startsWith("https://")) target else "http://$target"
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    private fun openRichText(title: String, key: String) {
        // The key names which text RichTextActivity loads, and the title labels the page.
        startActivity(Intent(this, RichTextActivity::class.java).apply {
            putExtra("extra_title", title)
            putExtra("extra_key", key)
        })
    }
}
