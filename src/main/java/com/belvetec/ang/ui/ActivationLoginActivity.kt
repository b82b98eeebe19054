/*
 * Sends an activation code, together with a description of this device and its identity fields, to
 * the login endpoint, stores the returned token, and reopens HomeActivity on its home tab. While a
 * request runs, the button is disabled, a loading mask covers the screen and a flag blocks repeat
 * taps; all three are reset when the request ends, whatever the outcome.
 */
package com.belvetec.ang.ui

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.belvetec.ang.R
import com.belvetec.ang.network.ApiService
import com.belvetec.ang.network.ApiStorage
import com.belvetec.ang.util.DeviceIdentityProvider
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Logs this device in with an activation code made on the device list (share_device_code_login). */
class ActivationLoginActivity : AppCompatActivity() {
    private lateinit var activationContent: View
    /**
     * The layout's own top padding; the inset listener adds the status bar height to it, so
     * repeated inset passes don't stack.
     */
    private var basePaddingTop = 0
    private lateinit var btnLogin: View
    private lateinit var etCode: EditText
    private lateinit var loadingMask: View
    private var openClick = true
    private var activeToast: Toast? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UiSystemBars.applyNodeListStyle(window)
        setContentView(R.layout.activity_activation_login)

        activationContent = findViewById(R.id.activationContent)
        basePaddingTop = activationContent.paddingTop
        btnLogin = findViewById(R.id.btnLogin)
        etCode = findViewById(R.id.etCode)
        loadingMask = findViewById(R.id.activationLoadingMask)

        ViewCompat.setOnApplyWindowInsetsListener(activationContent) { v, insets ->
            val top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            v.setPadding(v.paddingStart, basePaddingTop + top, v.paddingEnd, v.paddingBottom)
            insets
        }
        // Asks for an inset pass so the listener runs for the current window.
        activationContent.requestApplyInsets()
        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        btnLogin.setOnClickListener { submitCode() }
    }

    private fun submitCode() {
        // Surrounding whitespace is trimmed, so a code made only of spaces counts as empty.
        val code = etCode.text?.toString()?.trim().orEmpty()
        if (code.isEmpty()) {
            showToast("请输入激活码")
            return
        }
        if (!openClick) return
        openClick = false
        btnLogin.isEnabled = false
        loadingMask.isVisible = true

        lifecycleScope.launch {
            try {
                // The identity lookup and the network call both run on the IO dispatcher; only the
                // response comes back to the main thread.
                val response = withContext(Dispatchers.IO) {
                    val identity = DeviceIdentityProvider.get(this@ActivationLoginActivity)
                    // device_name joins the upper-cased brand and the model with "-", e.g. brand
                    // "abc" and model "M1" give "ABC-M1"; a null part is left out.
                    val params = mutableMapOf<String, Any?>(
                        "code" to code,
                        "device_platform" to "android",
                        "device_version" to (Build.VERSION.RELEASE ?: ""),
                        "device_name" to listOfNotNull(
                            Build.BRAND?.uppercase(Locale.ROOT),
                            Build.MODEL
                        ).joinToString("-")
                    )
                    // Identity fields are added after the fixed ones, so a key with the same name
                    // replaces the fixed value.
                    params.putAll(identity.requestFields())
                    ApiService.shareDeviceCodeLogin(params)
                }
                // Any code other than 200 shows the server's message and keeps the user on this
                // screen.
                if (response.code != 200) {
                    showToast(response.msg ?: "登录失败")
                    return@launch
                }
                // The profile of the new account is read by the Me tab when it shows again.
                ApiStorage.token = response.data?.asJsonObject?.get("token")?.takeUnless { it.isJsonNull }?.asString
                showToast("登录成功")
                // CLEAR_TOP with SINGLE_TOP returns to an existing HomeActivity instead of
                // stacking a new one, and the extra selects its home tab.
                startActivity(Intent(this@ActivationLoginActivity, HomeActivity::class.java).apply {
                    putExtra(HomeActivity.EXTRA_TARGET_TAB, "home")
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                })
                finish()
            } catch (e: Exception) {
                showToast("登录失败")
            } finally {
                // finally also runs after the early return and after finish, so the button, the
                // flag and the mask are always restored.
                openClick = true
                btnLogin.isEnabled = true
                loadingMask.isVisible = false
            }
        }
    }

    /**
     * Cancels the previous toast so that a new message replaces it at once.
     */
    private fun showToast(message: String) {
        activeToast?.cancel()
        activeToast = Toast.makeText(this, message, Toast.LENGTH_SHORT).also { it.show() }
    }
}
