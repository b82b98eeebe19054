/*
 * Shows the account screen: login state, VIP label and remaining time, coupon count, balance,
 * invite code, a grid of action entries and up to four question previews. Every on-screen value is
 * read from ApiStorage. On view creation the screen binds its static labels and listeners, renders
 * the cached state, and then fetches user info and the question list in the view lifecycle scope.
 * Each fetch writes its result into ApiStorage before re-rendering, so renderUserInfo reads only
 * storage. Logout clears the token, registers a tourist account, stores the new token, reloads
 * user info and returns to the home tab.
 */
package com.belvetec.ang.ui.fragments

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.google.gson.JsonObject
import com.belvetec.ang.BuildConfig
import com.belvetec.ang.R
import com.belvetec.ang.network.ApiService
import com.belvetec.ang.network.ApiStorage
import com.belvetec.ang.ui.AboutActivity
import com.belvetec.ang.ui.BalanceDetailActivity
import com.belvetec.ang.ui.CouponActivity
import com.belvetec.ang.ui.DeviceListActivity
import com.belvetec.ang.ui.EditPasswordActivity
import com.belvetec.ang.ui.HomeActivity
import com.belvetec.ang.ui.LoginActivity
import com.belvetec.ang.ui.OrderListActivity
import com.belvetec.ang.ui.QuestionActivity
import com.belvetec.ang.ui.TeamActivity
import com.belvetec.ang.util.DeviceIdentityProvider
import com.belvetec.ang.util.MyContextWrapper

import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.max

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MeFragment : Fragment() {
    /**
     * Holds the in-flight user info refresh so that a new refresh cancels the previous one,
     * because onResume and onHiddenChanged can each start one.
     */
    private var userInfoJob: Job? = null
    /**
     * Guards against repeated logout taps while the tourist registration runs; the finally block
     * in logoutToTourist resets it.
     */
    private var isLogoutSubmitting = false
    /**
     * Keeps the last toast so it can be cancelled before the next one, which makes messages
     * replace each other instead of queueing.
     */
    private var activeToast: Toast? = null
    /**
     * Lives on the fragment rather than the view, so the question list is requested at most once
     * per fragment instance; a recreated view relies on the cached preview instead.
     */
    private var hasRequestedQuestionList = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_me, container, false).also {
            MyContextWrapper.lockTextScaleToDefault(it)
        }
    }

    /**
     * The cached render and cached question preview run before the network prefetch, so stored
     * data appears at once; the prefetch only overwrites the previews when it succeeds.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val meContent = view.findViewById<View>(R.id.meContent)
        applyWindowInsets(meContent)
        bindStaticContent(view)
        setupListeners(view)
        bindCachedState(view)
        bindCachedQuestionPreview(view)
        prefetchQuestionListOnce(view)
    }

    override fun onResume() {
        super.onResume()
        // The view null check matters because refreshUserInfo uses viewLifecycleOwner, which is
        // only available while a view exists.
        view?.also {
            bindCachedState(it)
            refreshUserInfo()
        }
    }

    /**
     * A fragment shown again through show/hide transactions does not get onResume, so un-hiding
     * repeats the cached render and the refetch here.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            view?.also {
                bindCachedState(it)
                refreshUserInfo()
            }
        }
    }

    private fun setupListeners(root: View) {
        root.findViewById<View>(R.id.meLoginEntry).setOnClickListener {
            // A null or 0 identity counts as 1, as renderUserInfo shows it, so the prompt opens
            // the login screen.
            if ((ApiStorage.userIdentity?.takeIf { it != 0 } ?: 1) == 1) {
                startActivity(Intent(requireContext(), LoginActivity::class.java))
            }
        }

        // With identity 2 the row copies the email; any other identity, including null, opens the
        // login screen.
        root.findViewById<View>(R.id.meEmailRow).setOnClickListener {
            if (ApiStorage.userIdentity == 2) {
                copyEmail()
            } else {
                startActivity(Intent(requireContext(), LoginActivity::class.java))
            }
        }
        root.findViewById<View>(R.id.meEmailCopy).setOnClickListener {
            copyEmail()
        }
        // The subtitle shows the invite code, so tapping it copies that code.
        root.findViewById<TextView>(R.id.meLoginSubtitle).setOnClickListener {
            copyInviteCode()
        }
        root.findViewById<View>(R.id.meCouponEntry).setOnClickListener {
            startActivity(Intent(requireContext(), CouponActivity::class.java))
        }
        root.findViewById<View>(R.id.meBalanceEntry).setOnClickListener {
            startActivity(Intent(requireContext(), BalanceDetailActivity::class.java))
        }
        // Customer and website links come from ApiStorage; openExternalUrl ignores them when they
        // are null or blank.
        root.findViewById<View>(R.id.actionCustomer).setOnClickListener {
            openExternalUrl(ApiStorage.customer)
        }
        root.findViewById<View>(R.id.actionOrder).setOnClickListener {
            startActivity(Intent(requireContext(), OrderListActivity::class.java))
        }
        root.findViewById<View>(R.id.actionAbout).setOnClickListener {
            startActivity(Intent(requireContext(), AboutActivity::class.java))
        }
        root.findViewById<View>(R.id.actionDownload).setOnClickListener {
            startActivity(Intent(requireContext(), TeamActivity::class.java))
        }
        root.findViewById<View>(R.id.actionWebsite).setOnClickListener {
            openExternalUrl(ApiStorage.website)
        }
        root.findViewById<View>(R.id.actionDevice).setOnClickListener {
            startActivity(Intent(requireContext(), DeviceListActivity::class.java))
        }
        // Password and logout act only for identity 2; renderUserInfo also makes both entries
        // INVISIBLE otherwise.
        root.findViewById<View>(R.id.actionPassword).setOnClickListener {
            if (ApiStorage.userIdentity == 2) {
                startActivity(Intent(requireContext(), EditPasswordActivity::class.java))
            }
        }
        root.findViewById<View>(R.id.actionLogout).setOnClickListener {
            if (ApiStorage.userIdentity == 2) {
                confirmLogout()
            }
        }
        // Each preview row passes its own index so the question page opens with that item
        // expanded; "more" opens with the first item expanded.
        root.findViewById<View>(R.id.tvQuestionMore).setOnClickListener {
            openQuestionPage(0)
        }
        root.findViewById<View>(R.id.question1).setOnClickListener {
            openQuestionPage(0)
        }
        root.findViewById<View>(R.id.question2).setOnClickListener {
            openQuestionPage(1)
        }
        root.findViewById<View>(R.id.question3).setOnClickListener {
            openQuestionPage(2)
        }
        root.findViewById<View>(R.id.question4).setOnClickListener {
            openQuestionPage(3)
        }
    }

    /**
     * bindAction hides the sub label, so bindActionSubLabel must come after the bindAction for the
     * same entry, as it does for the about and device entries.
     */
    private fun bindStaticContent(root: View) {
        bindAction(root.findViewById(R.id.actionCustomer), R.drawable.me_icon_customer_rendered, "联系客服")
        bindAction(root.findViewById(R.id.actionOrder), R.drawable.me_icon_order_rendered, "购买记录")
        bindAction(root.findViewById(R.id.actionAbout), R.drawable.me_icon_about_rendered, "关于我们")
        bindActionSubLabel(root.findViewById(R.id.actionAbout), "(${BuildConfig.VERSION_NAME})")
        bindAction(root.findViewById(R.id.actionDownload), R.drawable.me_invite, "我的推广")
        bindAction(root.findViewById(R.id.actionWebsite), R.drawable.me_icon_website_rendered, "官网地址")
        bindAction(root.findViewById(R.id.actionDevice), R.drawable.me_icon_device_rendered, "设备管理")
        bindActionSubLabel(root.findViewById(R.id.actionDevice), "(激活码管理)")
        bindAction(root.findViewById(R.id.actionPassword), R.drawable.me_icon_password_rendered, "密码修改")
        bindAction(root.findViewById(R.id.actionLogout), R.drawable.me_icon_logout_rendered, "退出登录")
    }

    private fun bindCachedState(root: View) {
        renderUserInfo(root)
    }

    private fun refreshUserInfo() {
        userInfoJob?.cancel()
        // This is launched in the view lifecycle scope, so it is cancelled when the view is
        // destroyed. A non-200 code or non-object data leaves both storage and the screen
        // unchanged.
        userInfoJob = viewLifecycleOwner.lifecycleScope.launch {
            val response = withContext(Dispatchers.IO) {
                ApiService.fetchUserInfo()
            }
            if (response.code != 200) {
                return@launch
            }
            val saveData = response.data?.takeIf { it.isJsonObject }?.asJsonObject ?: return@launch
            saveUserInfo(saveData)
            // The view is read again after the suspension because the one that existed at launch
            // may be gone.
            val root = view ?: return@launch
            renderUserInfo(root)
        }
    }

    /**
     * Reads only ApiStorage. A null or 0 identity is treated as 1, matching the login entry's
     * click check.
     */
    private fun renderUserInfo(root: View) {
        val identity = ApiStorage.userIdentity?.takeIf { it != 0 } ?: 1
        val email = ApiStorage.userEmail.orEmpty()
        val vipLevel = ApiStorage.userVipLevel
        val expiredAt = ApiStorage.getUserExpiredAt()
        val couponCount = ApiStorage.userCouponCount
        val balance = ApiStorage.userBalance
        val inviteCode = ApiStorage.userInviteCode.orEmpty()

        // The email replaces the login prompt, and the copy icon appears, only when identity is 2
        // and the email is not blank.
        root.findViewById<TextView>(R.id.meLoginTitle).text =
            if (identity == 2 && email.isNotBlank()) email else "登录/注册"
        root.findViewById<View>(R.id.meEmailCopy).visibility =
            if (identity == 2 && email.isNotBlank()) View.VISIBLE else View.GONE
        // setCompoundDrawables uses the drawable's bounds as given, so the copy icon gets an
        // explicit 10dp square first. A blank invite code shows as "--".
        root.findViewById<TextView>(R.id.meLoginSubtitle).apply {
            text = "邀请码：${inviteCode.ifBlank { "--" }}"
            compoundDrawablePadding = dp(6)
            val copy = ContextCompat.getDrawable(requireContext(), R.drawable.share_copy)
            copy?.setBounds(0, 0, dp(10), dp(10))
            setCompoundDrawables(null, null, copy, null)
        }
        // Only VIP levels 1 and 2 get their own labels; every other value, including null, falls
        // to the default label.
        root.findViewById<TextView>(R.id.meVipTitle).text = when (vipLevel) {
            1 -> "VIP 高级会员"
            2 -> "SVIP 超级会员"
            else -> "普通会员"
        }
        root.findViewById<TextView>(R.id.meVipRemainLabel).text = "剩余时间："
        root.findViewById<TextView>(R.id.meVipRemainValue).text = formatVipRemainingTime(expiredAt)
        root.findViewById<ImageView>(R.id.meVipJoinIcon).visibility = View.GONE
        root.findViewById<TextView>(R.id.meCouponCount).text = couponCount.toString()
        root.findViewById<TextView>(R.id.meBalanceValue).text =
            String.format(Locale.getDefault(), "%.2f", balance)

        // INVISIBLE rather than GONE keeps the two slots in the action grid, so the other entries
        // do not shift.
        val canLogout = identity == 2
        root.findViewById<View>(R.id.actionPassword).visibility =
            if (canLogout) View.VISIBLE else View.INVISIBLE
        root.findViewById<View>(R.id.actionLogout).visibility =
            if (canLogout) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Returns "--" for a missing or past expiry. Otherwise it returns the whole days, else whole
     * hours, else minutes (at least 1), all by integer division. For example, 25 hours left gives
     * 1 day, 90 minutes gives 1 hour, and 30 seconds gives 1 minute.
     */
    private fun formatVipRemainingTime(expiredAt: Long): String {
        if (expiredAt <= 0L) return "--"
        // Values below 10^12 are treated as seconds rather than milliseconds
        val expireMillis = if (expiredAt < 1_000_000_000_000L) expiredAt * 1000 else expiredAt
        val remain = expireMillis - System.currentTimeMillis()
        if (remain <= 0L) return "--"
        val day = TimeUnit.DAYS.toMillis(1)
        val hour = TimeUnit.HOURS.toMillis(1)
        val minute = TimeUnit.MINUTES.toMillis(1)
        return when {
            remain >= day -> "${remain / day}天"
            remain >= hour -> "${remain / hour}小时"
            else -> "${max(1L, remain / minute)}分"
        }
    }

    /**
     * The flag is set before the launch, so a failed request is not retried by this fragment. A
     * failure marks questionListReady false and leaves the previews as they were. On success the
     * raw JSON text is cached for bindCachedQuestionPreview and the rows are rebound.
     */
    private fun prefetchQuestionListOnce(root: View) {
        if (hasRequestedQuestionList) return
        hasRequestedQuestionList = true
        viewLifecycleOwner.lifecycleScope.launch {
            val response = withContext(Dispatchers.IO) {
                ApiService.fetchQuestionList()
            }
            if (response.code != 200) {
                ApiStorage.questionListReady = false
                return@launch
            }
            // QuestionActivity.extractQuestionList parses the response data. An empty result is
            // handled like a failed request, so the cache is not overwritten with nothing.
            val list = QuestionActivity.extractQuestionList(response.data)
            if (list.isEmpty()) {
                ApiStorage.questionListReady = false
                return@launch
            }
            ApiStorage.questionListCache = response.data?.toString()
            ApiStorage.questionListReady = true
            bindQuestionPreview(root, list)
        }
    }

    /**
     * Parses the cached JSON text. When it yields no items, the four fixed default prompts are
     * shown instead.
     */
    private fun bindCachedQuestionPreview(root: View) {
        val questions = QuestionActivity.extractQuestionListFromCache(ApiStorage.questionListCache)
        if (questions.isNotEmpty()) {
            bindQuestionPreview(root, questions)
        } else {
            bindDefaultQuestionPreview(root)
        }
    }

    private fun bindDefaultQuestionPreview(root: View) {
        bindQuestion(root.findViewById(R.id.question1), "充值不了怎么做？", true)
        bindQuestion(root.findViewById(R.id.question2), "节点连接没网络怎么做？", true)
        bindQuestion(root.findViewById(R.id.question3), "充值没到账怎么办？", true)
        bindQuestion(root.findViewById(R.id.question4), "节点速度慢怎么办？", true)
    }

    /**
     * Binds the items to the four rows in order and hides any row without an item. With two items,
     * question3 and question4 become GONE. Items past the fourth are ignored.
     */
    private fun bindQuestionPreview(root: View, items: List<QuestionActivity.QuestionItem>) {
        val ids = listOf(R.id.question1, R.id.question2, R.id.question3, R.id.question4)
        ids.forEachIndexed { index, id ->
            val view = root.findViewById<TextView>(id)
            items.getOrNull(index)?.let { item ->
                bindQuestion(view, item.title, true)
            } ?: run {
                view.visibility = View.GONE
            }
        }
    }

    /**
     * Casts the icon's layout params to LinearLayout.LayoutParams before resizing it to 28dp
     * square. It always hides the sub label, which bindActionSubLabel can turn back on.
     */
    private fun bindAction(container: LinearLayout, iconRes: Int, label: String) {
        container.findViewById<ImageView>(R.id.actionIcon).apply {
            setImageResource(iconRes)
            layoutParams = (layoutParams as LinearLayout.LayoutParams).apply {
                width = dp(28)
                height = dp(28)
            }
        }
        container.findViewById<TextView>(R.id.actionLabel).text = label
        container.findViewById<TextView>(R.id.actionSubLabel).visibility = View.GONE
    }

    private fun bindActionSubLabel(container: LinearLayout, label: String) {
        val subLabel = container.findViewById<TextView>(R.id.actionSubLabel)
        subLabel.text = label
        subLabel.visibility = View.VISIBLE
    }

    private fun bindQuestion(view: TextView, text: String, visible: Boolean) {
        view.text = text
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }

    private fun openQuestionPage(expandedIndex: Int) {
        startActivity(QuestionActivity.createIntent(requireContext(), expandedIndex))
    }

    /**
     * Only the positive button proceeds, calling logoutToTourist; cancel just closes the dialog.
     */
    private fun confirmLogout() {
        AlertDialog.Builder(requireContext())
            .setMessage("确认退出登录？")
            .setNegativeButton("取消", null)
            .setPositiveButton("确定") { _, _ ->
                logoutToTourist()
            }
            .show()
    }

    private fun logoutToTourist() {
        if (isLogoutSubmitting) return
        isLogoutSubmitting = true

        // The token is cleared before the request, so if registration fails the app is left
        // without a token.
        ApiStorage.token = null
        setLoading(true, "退出中")
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    val identity = DeviceIdentityProvider.get(requireContext())
                    // linkedMapOf keeps insertion order. putAll adds the device identity fields
                    // last, so any key they share with the fixed fields replaces the fixed value.
                    ApiService.touristRegister(
                        linkedMapOf<String, Any?>(
                            "admin_id" to 7,
                            "invite_code" to null,
                            "from_ad" to "sulian",
                            "is_quit" to true,
                            "device_platform" to "android",
                            "device_version" to Build.VERSION.RELEASE.orEmpty(),
                            "device_name" to listOfNotNull(Build.BRAND?.uppercase(), Build.MODEL).joinToString("-")
                        ).apply { putAll(identity.requestFields()) }
                    )
                }
                // A missing or JSON-null token stores null. If data is not a JSON object,
                // asJsonObject throws and the catch shows the failure toast.
                val token = response.data?.asJsonObject?.get("token")?.takeUnless { it.isJsonNull }?.asString
                ApiStorage.token = token
                // User info is reloaded before rendering so identity and the other fields reflect
                // the new tourist account. CLEAR_TOP with SINGLE_TOP reuses an existing
                // HomeActivity and hands it the target tab extra.
                refreshUserInfoAfterLogout()
                bindCachedState(requireView())
                startActivity(
                    Intent(requireContext(), HomeActivity::class.java).apply {
                        putExtra(HomeActivity.EXTRA_TARGET_TAB, "home")
                        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    }
                )
                showToast("游客登录成功")
            } catch (e: Exception) {
                showToast("退出失败")
            } finally {
                isLogoutSubmitting = false
                setLoading(false)
            }
        }
    }

    /**
     * A suspend version of refreshUserInfo for the logout flow. It tracks no job and renders
     * nothing, because its caller renders right after it.
     */
    private suspend fun refreshUserInfoAfterLogout() {
        val response = withContext(Dispatchers.IO) {
            ApiService.fetchUserInfo()
        }
        if (response.code != 200) {
            return
        }
        val saveData = response.data?.takeIf { it.isJsonObject }?.asJsonObject ?: return
        saveUserInfo(saveData)
    }

    /**
     * Overwrites every stored user field on each call, so a key missing from the response becomes
     * null. The one exception is source type, which becomes 1 when it is missing or not positive.
     */
    private fun saveUserInfo(data: JsonObject) {
        ApiStorage.userEmail = readString(data, "email")
        ApiStorage.userBalance = readDouble(data, "balance")
        ApiStorage.userTotalTeam = readInt(data, "total_team")
        ApiStorage.userCouponCount = extractCouponCount(data)
        ApiStorage.userVipLevel = readInt(data, "vip_level")
        ApiStorage.userExpiredAt = readLong(data, "expired_at")
        ApiStorage.userSourceType = readInt(data, "source_type")?.takeIf { it > 0 } ?: 1
        ApiStorage.userPaidVipLevel = readInt(data, "paid_vip_level")
        ApiStorage.userPaidExpiredAt = readLong(data, "paid_expired_at")
        ApiStorage.userTrialVipLevel = readInt(data, "trial_vip_level")
        ApiStorage.userTrialExpiredAt = readLong(data, "trial_expired_at")
        ApiStorage.userIdentity = readInt(data, "identity")
        ApiStorage.userInviteCode = readString(data, "invite_code")
    }

    /**
     * Tries the four count keys in order, and the first one that parses as an Int wins; the return
     * inside the inline forEach leaves the whole function. After that, "coupons" is used as an
     * array size or a numeric value. {"coupons":[a,b]} gives 2.
     */
    private fun extractCouponCount(data: JsonObject): Int? {
        val candidates = listOf("coupon_count", "coupon_num", "coupon_nums", "coupons_count")
        candidates.forEach { key ->
            data[key]?.takeIf { !it.isJsonNull }?.let { value ->
                runCatching { value.asInt }.getOrNull()?.let { return it }
            }
        }
        data["coupons"]?.takeIf { !it.isJsonNull }?.let { value ->
            return when {
                value.isJsonArray -> value.asJsonArray.size()
                value.isJsonPrimitive -> runCatching { value.asInt }.getOrNull()
                else -> null
            }
        }
        return null
    }

    /**
     * readString, readInt, readDouble and readLong all return null for an absent key, a JSON null,
     * or a value whose Gson conversion throws, such as an object or an array.
     */
    private fun readString(data: JsonObject, key: String): String? {
        return data[key]?.takeIf { !it.isJsonNull }?.let { runCatching { it.asString }.getOrNull() }
    }

    private fun readInt(data: JsonObject, key: String): Int? {
        return data[key]?.takeIf { !it.isJsonNull }?.let { runCatching { it.asInt }.getOrNull() }
    }

    private fun showToast(message: String) {
        activeToast?.cancel()
        activeToast = Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).also { it.show() }
    }

    /**
     * A blank invite code shows a toast instead of putting an empty clip on the clipboard.
     */
    private fun copyInviteCode() {
        val inviteCode = ApiStorage.userInviteCode.orEmpty()
        if (inviteCode.isBlank()) {
            showToast("邀请码为空")
            return
        }

        val clipboardManager = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboardManager.setPrimaryClip(ClipData.newPlainText("invite_code", inviteCode))
        showToast("邀请码已复制")
    }

    private fun copyEmail() {
        val email = ApiStorage.userEmail.orEmpty()
        // Identity is checked again here because the copy icon's click listener calls copyEmail
        // directly, without the row's identity check.
        if (ApiStorage.userIdentity != 2 || email.isBlank()) {
            showToast("邮箱为空")
            return
        }

        val clipboardManager = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboardManager.setPrimaryClip(ClipData.newPlainText("email", email))
        showToast("邮箱已复制")
    }

    /**
     * Looks the views up through the nullable view, so hiding the mask in logoutToTourist's
     * finally block does nothing once the view is gone.
     */
    private fun setLoading(loading: Boolean, message: String = "退出中") {
        view?.findViewById<View>(R.id.meLoadingMask)?.visibility = if (loading) View.VISIBLE else View.GONE
        view?.findViewById<TextView>(R.id.meLoadingText)?.text = message
    }

    private fun openExternalUrl(rawUrl: String?) {
        val target = rawUrl?.trim().orEmpty()
        if (target.isEmpty()) {
            return
        }
        val normalized = if (target.startsWith("http://") || target.startsWith("https://")) {
            target
        } else {
            "http://$target"
        }
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(normalized)))
    }

    private fun applyWindowInsets(content: View) {
        // The original top padding is captured once, so repeated inset dispatches set the padding
        // to original plus status bar height instead of adding up.
        val initialTop = content.paddingTop
        ViewCompat.setOnApplyWindowInsetsListener(content) { view, insets ->
            val statusBars = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            view.setPadding(view.paddingStart, initialTop + statusBars.top, view.paddingEnd, view.paddingBottom)
            insets
        }
        content.requestApplyInsets()
    }

    /**
     * Rounds to the nearest pixel. At density 2.75, dp(10) is 27.5 + 0.5, which gives 28, and
     * dp(28) gives 77.
     */
    private fun dp(value: Int): Int {
        return (value * resources.displayMetrics.density + 0.5f).toInt()
    }

    /**
     * If Gson's numeric conversion fails, the element's string is parsed instead; when both fail
     * the result is null.
     */
    private fun readDouble(data: JsonObject, key: String): Double? {
        val value = data[key]?.takeIf { !it.isJsonNull } ?: return null
        return runCatching { value.asDouble }.getOrNull()
            ?: runCatching { value.asString.toDouble() }.getOrNull()
    }

    private fun readLong(data: JsonObject, key: String): Long? {
        val value = data[key]?.takeIf { !it.isJsonNull } ?: return null
        return runCatching { value.asLong }.getOrNull()
    }
}
