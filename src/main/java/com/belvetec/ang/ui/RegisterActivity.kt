package com.belvetec.ang.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import com.belvetec.ang.R
import com.belvetec.ang.network.ApiService
import com.belvetec.ang.network.ApiStorage
import com.belvetec.ang.util.DeviceIdentityProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Registration screen that checks the form input and sends it with a device identity through
 * ApiService.bindEmail. On success it stores the returned token and user profile in ApiStorage and
 * opens HomeActivity.
 */
class RegisterActivity : AppCompatActivity() {
    private lateinit var registerContent: View
    /**
     * Top padding from the layout, read once in bindViews. Each inset pass adds the status-bar
     * height to this fixed base instead of to the already padded value.
     */
    private var basePaddingTop: Int = 0
    private lateinit var btnBack: View
    private lateinit var btnCustomer: View
    private lateinit var btnRegister: View
    private lateinit var btnToLogin: View
    private lateinit var btnActivationLogin: View
    private lateinit var agreeItem: View
    private lateinit var ivChecked: ImageView
    private lateinit var ivUnchecked: ImageView
    private lateinit var btnEyesPwd: View
    private lateinit var btnEyesPwdConfirm: View
    private lateinit var ivPwdOpen: ImageView
    private lateinit var ivPwdClose: ImageView
    private lateinit var ivConfirmOpen: ImageView
    private lateinit var ivConfirmClose: ImageView

    private lateinit var etEmail: EditText
    private lateinit var etPassword: EditText
    private lateinit var etPasswordConfirm: EditText
    private lateinit var etInvite: EditText
    private lateinit var tvUserAgreement: TextView
    private lateinit var tvPrivacy: TextView
    private lateinit var loadingMask: View

    /**
     * The agreement box starts checked. submitRegister stops with a toast while this is false.
     */
    private var isAgree = true
    /**
     * True means the password field shows masked text. The confirm field has its own flag and
     * toggles separately.
     */
    private var hidePassword = true
    private var hidePasswordConfirm = true
    /**
     * Re-entry guard for submitRegister. It is cleared when a request starts and restored in its
     * finally block, so extra taps during a request do nothing.
     */
    private var openClick = true
    /**
     * Holds the last toast so showToast can cancel it, which keeps at most one message on screen.
     */
    private var activeToast: Toast? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UiSystemBars.applyNodeListStyle(window)
        setContentView(R.layout.activity_register)
        // Views must be bound before insets, icons and listeners touch the lateinit fields.
        // Otherwise the first access throws UninitializedPropertyAccessException.
        bindViews()
        applyWindowInsets()
        // Brings the icons and input types in line with the initial flag values before any click
        // can toggle them.
        updateAgreeIcon()
        updatePasswordVisibility()
        setupListeners()
    }

    private fun bindViews() {
        registerContent = findViewById(R.id.registerContent)
        basePaddingTop = registerContent.paddingTop
        btnBack = findViewById(R.id.btnBack)
        btnCustomer = findViewById(R.id.btnCustomer)
        btnRegister = findViewById(R.id.btnRegister)
        btnToLogin = findViewById(R.id.btnToLogin)
        btnActivationLogin = findViewById(R.id.btnActivationLogin)
        agreeItem = findViewById(R.id.agreeItem)
        ivChecked = findViewById(R.id.ivChecked)
        ivUnchecked = findViewById(R.id.ivUnchecked)
        btnEyesPwd = findViewById(R.id.btnEyesPwd)
        btnEyesPwdConfirm = findViewById(R.id.btnEyesPwdConfirm)
        ivPwdOpen = findViewById(R.id.ivPwdOpen)
        ivPwdClose = findViewById(R.id.ivPwdClose)
        ivConfirmOpen = findViewById(R.id.ivConfirmOpen)
        ivConfirmClose = findViewById(R.id.ivConfirmClose)
        etEmail = findViewById(R.id.etEmail)
        etPassword = findViewById(R.id.etPassword)
        etPasswordConfirm = findViewById(R.id.etPasswordConfirm)
        etInvite = findViewById(R.id.etInvite)
        tvUserAgreement = findViewById(R.id.tvUserAgreement)
        tvPrivacy = findViewById(R.id.tvPrivacy)
        loadingMask = findViewById(R.id.registerLoadingMask)
    }

    private fun applyWindowInsets() {
        // Padding is rebuilt from basePaddingTop on every pass. For example, a base of 16px with a
        // 24px status bar gives 40px each time, never 64px.
        ViewCompat.setOnApplyWindowInsetsListener(registerContent) { v, insets ->
            val statusTop = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            v.setPadding(v.paddingStart, basePaddingTop + statusTop, v.paddingEnd, v.paddingBottom)
            // The insets are returned unconsumed, so child views still receive them.
            insets
        }
        // Asks for a new inset dispatch so the listener runs for the current window state.
        registerContent.requestApplyInsets()
    }

    private fun setupListeners() {
        // Back and the to-login button both just finish, returning to the screen that launched
        // this one.
        btnBack.setOnClickListener { finish() }
        btnCustomer.setOnClickListener { openExternalUrl(ApiStorage.customer, "在线客服") }
        btnRegister.setOnClickListener { submitRegister() }
        btnToLogin.setOnClickListener { finish() }
        // Activation login opens on top of this activity, which stays in the back stack.
        btnActivationLogin.setOnClickListener {
            startActivity(Intent(this, ActivationLoginActivity::class.java))
        }
        agreeItem.setOnClickListener {
            isAgree = !isAgree
            updateAgreeIcon()
        }
        btnEyesPwd.setOnClickListener {
            hidePassword = !hidePassword
            updatePasswordVisibility()
        }
        btnEyesPwdConfirm.setOnClickListener {
            hidePasswordConfirm = !hidePasswordConfirm
            updatePasswordVisibility()
        }
        // Title and key are passed as the extra_title and extra_key extras read by
        // RichTextActivity.
        tvUserAgreement.setOnClickListener { openRichText("用户协议", "userAgreement") }
        tvPrivacy.setOnClickListener { openRichText("隐私政策", "privacyPolicy") }
    }

    private fun updateAgreeIcon() {
        // INVISIBLE rather than GONE keeps both icons' space reserved, so toggling does not shift
        // the layout.
        ivChecked.visibility = if (isAgree) View.VISIBLE else View.INVISIBLE
        ivUnchecked.visibility = if (isAgree) View.INVISIBLE else View.VISIBLE
    }

    private fun updatePasswordVisibility() {
        if (hidePassword) {
            etPassword.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            ivPwdOpen.visibility = View.INVISIBLE
            ivPwdClose.visibility = View.VISIBLE
        } else {
            etPassword.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            ivPwdOpen.visibility = View.VISIBLE
            ivPwdClose.visibility = View.INVISIBLE
        }
        if (hidePasswordConfirm) {
            etPasswordConfirm.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            ivConfirmOpen.visibility = View.INVISIBLE
            ivConfirmClose.visibility = View.VISIBLE
        } else {
            etPasswordConfirm.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            ivConfirmOpen.visibility = View.VISIBLE
            ivConfirmClose.visibility = View.INVISIBLE
        }
        // After inputType changes, the cursor is moved back to the end of the existing text.
        etPassword.setSelection(etPassword.text.length)
        etPasswordConfirm.setSelection(etPasswordConfirm.text.length)
    }

    private fun submitRegister() {
        // Agreement is checked first, before any field is read.
        if (!isAgree) {
            showToast("请先同意用户协议与隐私政策")
            return
        }
        // Each field is trimmed, and null text becomes an empty string.
        val email = etEmail.text?.toString()?.trim().orEmpty()
        val password = etPassword.text?.toString()?.trim().orEmpty()
        val passwordConfirm = etPasswordConfirm.text?.toString()?.trim().orEmpty()
        val invite = etInvite.text?.toString()?.trim().orEmpty()

        if (email.length < 6) {
            showToast("邮箱格式不正确")
            return
        }
        // Mismatch is checked before length. So "1234" against "12345" shows the mismatch message,
        // not the too-short one.
        if (password != passwordConfirm) {
            showToast("两次密码不一致")
            return
        }
        if (password.length < 8) {
            showToast("密码不能小于8位")
            return
        }
        // Reached only after validation, so invalid input still gets its toast while a request is
        // running.
        if (!openClick) return

        // The flag, the disabled button and the loading mask are set together here and undone
        // together in finally.
        openClick = false
        btnRegister.isEnabled = false
        setLoading(true)

        lifecycleScope.launch {
            try {
                // Identity lookup and the network call run on the IO dispatcher. The coroutine
                // then resumes on lifecycleScope's main dispatcher for UI work.
                val response = withContext(Dispatchers.IO) {
                    val identity = DeviceIdentityProvider.get(this@RegisterActivity)
                    ApiService.bindEmail(
                        mapOf(
                            "email" to email,
                            "password" to password,
                            "invite_code" to if (invite.isEmpty()) null else invite,
                            "android_id" to identity.deviceId,
                            "device_id_source" to identity.source.wireValue
                        )
                    )
                }
                // Any code other than 200 shows the server message, or a generic failure when msg
                // is null. return@launch still runs the finally block.
                if (response.code != 200) {
                    showToast(response.msg ?: "注册失败")
                    return@launch
                }

                // Token becomes null when data is missing or the token is JSON null. Non-object
                // data makes asJsonObject throw, which the catch below handles.
                val token = response.data?.asJsonObject?.get("token")?.takeUnless { it.isJsonNull }?.asString
                ApiStorage.token = token
                // The token is already stored when this suspends. Any exception thrown inside
                // refreshUserInfo falls into the catch below.
                refreshUserInfo()

                showToast("注册成功")
                val intent = Intent(this@RegisterActivity, HomeActivity::class.java).apply {
                    putExtra(HomeActivity.EXTRA_TARGET_TAB, "home")
                    // If HomeActivity is already in the task, the activities above it are cleared
                    // and that instance receives the intent. This screen then finishes.
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                }
                startActivity(intent)
                finish()
            } catch (e: Exception) {
                showToast("注册失败")
            } finally {
                // Runs on every path, including the early return for a non-200 code.
                openClick = true
                btnRegister.isEnabled = true
                setLoading(false)
            }
        }
    }

    /**
     * Non-200 codes, null data and non-object data all return without touching ApiStorage. Absent
     * or JSON-null fields are stored as null.
     */
    private suspend fun refreshUserInfo() {
        val response = withContext(Dispatchers.IO) { ApiService.fetchUserInfo() }
        if (response.code != 200) return

        val data = response.data ?: return
        val obj = data.takeIf { it.isJsonObject }?.asJsonObject ?: return

        ApiStorage.userEmail = obj.get("email")?.takeIf { !it.isJsonNull }?.asString
        // Balance accepts a number or a numeric string: 12.5 and "12.5" both give 12.5, while
        // "abc" gives null.
        ApiStorage.userBalance = obj.get("balance")?.takeIf { !it.isJsonNull }?.let { json ->
            runCatching { json.asDouble }.getOrElse { runCatching { json.asString.toDouble() }.getOrNull() }
        }
        ApiStorage.userTotalTeam = obj.get("total_team")?.takeIf { !it.isJsonNull }?.asInt

        ApiStorage.userCouponCount = extractCouponCount(obj)

        ApiStorage.userVipLevel = obj.get("vip_level")?.takeIf { !it.isJsonNull }?.asInt
        ApiStorage.userExpiredAt = obj.get("expired_at")?.takeIf { !it.isJsonNull }?.asLong
        ApiStorage.userIdentity = obj.get("identity")?.takeIf { !it.isJsonNull }?.asInt
        ApiStorage.userInviteCode = obj.get("invite_code")?.takeIf { !it.isJsonNull }?.asString
    }

    /**
     * The first non-null key wins, in list order. Otherwise "coupons" is counted as an array
     * ([a,b,c] gives 3) or read as an int if it is a primitive, and null is returned when it is
     * neither.
     */
    private fun extractCouponCount(data: com.google.gson.JsonObject): Int? {
        val candidates = listOf("coupon_count", "coupon_num", "coupon_nums", "coupons_count")
        for (key in candidates) {
            val value = data.get(key)?.takeIf { !it.isJsonNull }
            if (value != null) return value.asInt
        }
        val couponArray = data.get("coupons")?.takeIf { !it.isJsonNull }
        if (couponArray?.isJsonArray == true) return couponArray.asJsonArray.size()
        if (couponArray?.isJsonPrimitive == true) return couponArray.asInt
        return null
    }

    private fun openExternalUrl(rawUrl: String?, label: String) {
        val url = rawUrl?.trim().orEmpty()
        // A null or blank URL shows a toast prefixed with label instead of opening anything.
        if (url.isEmpty()) {
            showToast("$label 功能待接入")
            return
        }
        val finalUrl = if (url.startsWith("http://") || url.startsWith("https://")) url else "http://$url"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl))
        startActivity(intent)
    }

    private fun openRichText(title: String, key: String) {
        val intent = Intent(this, RichTextActivity::class.java).apply {
            putExtra("extra_title", title)
            putExtra("extra_key", key)
        }
        startActivity(intent)
    }

    private fun showToast(message: String) {
        // Cancels the previous toast so quick validation failures replace each other rather than
        // queueing.
        activeToast?.cancel()
        activeToast = Toast.makeText(this, message, Toast.LENGTH_SHORT).also { it.show() }
    }

    private fun setLoading(loading: Boolean) {
        // GONE when idle, so the mask takes no space and receives no touches.
        loadingMask.visibility = if (loading) View.VISIBLE else View.GONE
    }
}
