/*
 * Shows a rewards page with a daily sign-in card that opens a seven-day check-in dialog, a share
 * card that starts RecommendActivity, and a two-column grid of hot sites. The site list is first
 * drawn from a stored JSON string, then refreshed from the network, and the grid is rebuilt only
 * when the server's JSON differs from the stored copy. Sign state is prefetched into
 * cachedSignState so the dialog can draw at once while a fresh fetch runs, and late results are
 * dropped when signDialog no longer refers to the same dialog. Site icons are looked up in memory,
 * then in a disk cache keyed by the MD5 of the URL, then downloaded. A one-time guide overlay is
 * attached to the activity's decor view and reported to the server when finished.
 */
package com.belvetec.ang.ui.fragments

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.belvetec.ang.R
import com.belvetec.ang.network.ApiService
import com.belvetec.ang.network.ApiStorage
import com.belvetec.ang.ui.HomeActivity
import com.belvetec.ang.ui.RecommendActivity
import com.belvetec.ang.ui.widget.HomeGuideOverlayView

import java.io.File
import java.io.FileOutputStream
import java.lang.reflect.Type
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ShareFragment : Fragment() {
    private var hotSitesAdapter: HotSitesAdapter? = null
    private val siteIconCache = mutableMapOf<String, Bitmap>()
    private var activeToast: Toast? = null
    private var signDialog: Dialog? = null
    /**
     * Set by submitSign and cleared in its finally block; the button listener also checks it, so a
     * second tap during a request is ignored.
     */
    private var isSignSubmitting: Boolean = false
    /**
     * Stops overlapping prefetches; the finally block resets it even when the coroutine is
     * cancelled with the view.
     */
    private var isPrefetchingSignState: Boolean = false
    /**
     * Last successful sign state. It is replaced only by non-null results, so a failed refresh
     * keeps the old data for the next showSignDialog.
     */
    private var cachedSignState: SignState? = null
    /**
     * Guards against attaching a second overlay between posting the guide and finishing it.
     */
    private var rewardGuideShowing = false
    private var rewardGuideOverlay: HomeGuideOverlayView? = null

    /**
     * One day's reward; type 2 selects the gold icon and the cash wording, any other type the
     * speed icon and the minutes wording.
     */
    private data class SignItem(
        val id: Int,
        val day: Int,
        val type: Int,
        val value: Int
    )

    private data class SignState(
        val list: List<SignItem>,
        val todaySign: Boolean,
        val signedDay: Int,
        val rewardValue: Int
    )

    /**
     * Filled by Gson from the "list" array, so a field missing from the JSON stays null.
     */
    private data class AppItem(
        val name: String?,
        val icon: String?,
        val content: String?,
        val link: String?
    )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_share, container, false)
    }

    /**
     * setupHotSitesList must run before the cache is bound: bindSiteCards goes through
     * hotSitesAdapter with ?., so items bound earlier would simply be dropped.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val content = view.findViewById<View>(R.id.shareContent)
        applyWindowInsets(content)

        bindTips(view)
        setupHotSitesList(view)

        view.findViewById<View>(R.id.signCard).setOnClickListener { showSignDialog() }
        view.findViewById<View>(R.id.shareCard).setOnClickListener {
            startActivity(Intent(requireContext(), RecommendActivity::class.java))
        }

        // The cached list is shown first; without a usable cache the grid is bound empty, and
        // fetchAppList replaces it later if the server returns new data.
        if (!loadAppListCache()) {
            bindEmptySiteCards()
        }
        fetchAppList()
        prefetchSignState()

        maybeShowRewardGuide()
    }

    /**
     * A fragment switched with show/hide gets onHiddenChanged rather than onResume for visibility
     * changes, so both paths try the guide.
     */
    override fun onResume() {
        super.onResume()
        if (!isHidden && view != null) {
            maybeShowRewardGuide()
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden && view != null) {
            maybeShowRewardGuide()
        }
    }

    private fun bindTips(root: View) {
        // A null or blank stored tip falls back to the built-in text.
        val signText = ApiStorage.getSignTip().orEmpty().ifBlank { "VIP签到可获得双倍奖励哦!" }
        val shareText = ApiStorage.getShareTip().orEmpty().ifBlank { "分享可获得现金和时长" }
        root.findViewById<TextView>(R.id.tvSignTip).text = signText
        root.findViewById<TextView>(R.id.tvShareTip).text = shareText
    }

    /**
     * Checked again inside the post because the view may be destroyed or hidden, or the guide
     * shown, before the posted block runs.
     */
    private fun maybeShowRewardGuide() {
        if (!isAdded || view == null || isHidden) return
        if (rewardGuideShowing) return
        if (ApiStorage.isRewardGuideShown()) return

        val content = view ?: return
        val signCard = content.findViewById<View>(R.id.signCard) ?: return
        val decor = activity?.window?.decorView as? ViewGroup ?: return

        // Defers building the overlay to a later message on the UI thread, after the current view
        // setup.
        decor.post {
            if (!isAdded || view == null || isHidden) return@post
            if (rewardGuideShowing) return@post
            if (ApiStorage.isRewardGuideShown()) return@post

            (activity as? HomeActivity)?.onGuideFlowStarted()

            // Stored as shown before the overlay is added, so a guide cut off by onDestroyView is
            // not offered again.
            ApiStorage.setRewardGuideShown(true)
            rewardGuideShowing = true
            val overlay = HomeGuideOverlayView(requireContext())
            val steps = listOf(
                HomeGuideOverlayView.Step(
                    anchorView = signCard,
                    message = "每日签到可以领取时长奖励",
                    cornerRadiusDp = 8f
                )
            )
            overlay.setSteps(steps)
            overlay.setShowSkipButton(false)
            overlay.setFinalButtonText("完成")
            overlay.setOnFinished {
                completeRewardGuide()
            }
            rewardGuideOverlay = overlay
            decor.addView(
                overlay,
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            )
            // Keeps the overlay above any decor children added earlier.
            overlay.bringToFront()
        }
    }

    /**
     * Called from the overlay's finish callback; it detaches the overlay, reports the guide log
     * type and tells HomeActivity the page guide ended.
     */
    private fun completeRewardGuide() {
        rewardGuideShowing = false
        val overlay = rewardGuideOverlay
        rewardGuideOverlay = null
        (overlay?.parent as? ViewGroup)?.removeView(overlay)
        reportGuideRecord(REWARD_GUIDE_LOG_TYPE)
        (activity as? HomeActivity)?.onPageGuideFinished()
    }

    /**
     * Any failure of the report is swallowed, and the request is cancelled with the view
     * lifecycle.
     */
    private fun reportGuideRecord(logType: Int) {
        viewLifecycleOwner.lifecycleScope.launch {
            runCatching { ApiService.guideRecord(logType) }
        }
    }

    /**
     * Compares the serialized data object with the stored string. If the stored copy is
     * {"list":[A,B]} and the server sends the same text, nothing is rebound; if it adds C, three
     * items are parsed, stored and bound. A non-200 code or non-object data keeps the current
     * grid.
     */
    private fun fetchAppList() {
        viewLifecycleOwner.lifecycleScope.launch {
            val res = ApiService.appList()
            if (res.code != 200) return@launch
            val data = res.data?.takeIf { it.isJsonObject }?.asJsonObject ?: return@launch
            val json = data.toString()
            if (json.isBlank()) return@launch
            val previous = ApiStorage.getAppListCache().orEmpty()
            if (json == previous) return@launch
            val items = parseAppItems(data)
            // The new JSON is stored even when it parses to an empty list, and the grid is then
            // cleared.
            ApiStorage.setAppListCache(json)
            bindSiteCards(items)
        }
    }

    /**
     * Returns true only when the stored text parses to a JSON object holding at least one item;
     * false makes the caller bind an empty grid.
     */
    private fun loadAppListCache(): Boolean {
        val cached = ApiStorage.getAppListCache().orEmpty()
        if (cached.isBlank()) return false
        val data = runCatching { JsonParser.parseString(cached) }.getOrNull()
            ?.takeIf { it.isJsonObject }
            ?.asJsonObject
            ?: return false
        val items = parseAppItems(data)
        if (items.isEmpty()) return false
        bindSiteCards(items)
        return true
    }

    private fun parseAppItems(data: JsonObject): List<AppItem> {
        // The "list" element is turned back into text for Gson; a JSON null becomes the text
        // "null", which Gson reads as null, giving an empty list.
        val listText = data.get("list")?.toString().orEmpty()
        if (listText.isBlank()) return emptyList()
        val listType: Type = object : TypeToken<List<AppItem>>() {}.type
        // A single malformed entry makes the whole parse fail and yields an empty list.
        return runCatching {
            Gson().fromJson<List<AppItem>>(listText, listType)
        }.getOrNull().orEmpty()
    }

    /**
     * Without force, an existing cached state is left alone; the fetch runs off the main thread
     * and only a non-null result is stored.
     */
    private fun prefetchSignState(force: Boolean = false) {
        if (isPrefetchingSignState) return
        if (!force && cachedSignState != null) return

        isPrefetchingSignState = true
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val state = withContext(Dispatchers.IO) {
                    runCatching { fetchSignState() }.getOrNull()
                }
                if (state != null) {
                    cachedSignState = state
                }
            } finally {
                isPrefetchingSignState = false
            }
        }
    }

    private fun bindEmptySiteCards() {
        bindSiteCards(emptyList())
    }

    private fun bindSiteCards(items: List<AppItem>) {
        hotSitesAdapter?.submitList(items)
    }

    /**
     * Two columns with 15dp gaps; the adapter is kept in a field so later binds reach it.
     */
    private fun setupHotSitesList(root: View) {
        hotSitesAdapter = HotSitesAdapter()
        root.findViewById<RecyclerView>(R.id.rvHotSites).apply {
            layoutManager = GridLayoutManager(requireContext(), 2)
            adapter = hotSitesAdapter
            addItemDecoration(HotSitesSpacingDecoration(horizontalSpace = dp(15), verticalSpace = dp(15)))
        }
    }

    /**
     * RecyclerView reuses ImageViews, so the tag holds the URL last requested for this view. A
     * bitmap arriving after the view was rebound to another URL is discarded. A failed load shows
     * the default icon and is not cached, so the next bind tries again.
     */
    private fun loadSiteIcon(imageView: ImageView, iconUrl: String?) {
        if (iconUrl.isNullOrBlank()) {
            imageView.setImageResource(R.drawable.reward_google)
            return
        }

        // Memory hit: set at once and update the tag so an older pending load for this view is
        // ignored.
        siteIconCache[iconUrl]?.let {
            imageView.setImageBitmap(it)
            imageView.tag = iconUrl
            return
        }

        imageView.tag = iconUrl
        viewLifecycleOwner.lifecycleScope.launch {
            val bitmap = withContext(Dispatchers.IO) { loadBitmapFromCacheOrNetwork(iconUrl) }
            if (!isAdded || imageView.tag != iconUrl) return@launch
            if (bitmap != null) {
                siteIconCache[iconUrl] = bitmap
                imageView.setImageBitmap(bitmap)
            } else {
                imageView.setImageResource(R.drawable.reward_google)
            }
        }
    }

    /**
     * Runs on the IO dispatcher: disk first, then network; a downloaded bitmap is written to disk
     * for later runs.
     */
    private fun loadBitmapFromCacheOrNetwork(iconUrl: String): Bitmap? {
        val fromDisk = loadBitmapFromDisk(iconUrl)
        if (fromDisk != null) return fromDisk

        val bitmap = fetchBitmap(iconUrl) ?: return null
        saveBitmapToDisk(iconUrl, bitmap)
        return bitmap
    }

    private fun loadBitmapFromDisk(iconUrl: String): Bitmap? {
        val cacheFile = getSiteIconCacheFile(iconUrl)
        if (!cacheFile.exists()) return null
        // decodeFile gives null for an unreadable file, which sends the caller to the network and
        // then overwrites the file.
        return runCatching { BitmapFactory.decodeFile(cacheFile.absolutePath) }.getOrNull()
    }

    /**
     * Write failures are ignored; the icon is simply downloaded again next time.
     */
    private fun saveBitmapToDisk(iconUrl: String, bitmap: Bitmap) {
        val cacheFile = getSiteIconCacheFile(iconUrl)
        runCatching {
            cacheFile.parentFile?.mkdirs()
            FileOutputStream(cacheFile).use { output ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
            }
        }
    }

    /**
     * The file name is made only of hex digits, whatever slashes or query characters the URL
     * contains.
     */
    private fun getSiteIconCacheFile(iconUrl: String): File {
        val key = md5(iconUrl)
        return File(requireContext().cacheDir, "hot_site_icons/$key.png")
    }

    private fun md5(value: String): String {
        val digest = MessageDigest.getInstance("MD5").digest(value.toByteArray())
        // Each of the 16 digest bytes becomes two lowercase hex digits, a negative byte such as -1
        // giving "ff", so the key is always 32 characters.
        return digest.joinToString(separator = "") { byte -> "%02x".format(byte) }
    }

    /**
     * Uses 5-second connect and read timeouts. An error status makes inputStream throw, and any
     * exception gives null; decodeStream also gives null for data that is not an image.
     */
    private fun fetchBitmap(url: String): Bitmap? {
        return try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            connection.doInput = true
            try {
                connection.inputStream.use { input -> BitmapFactory.decodeStream(input) }
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            null
        }
    }

    private fun copyLink(link: String) {
        if (link.isBlank()) {
            showBottomToast("链接为空")
            return
        }
        val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("app_link", link))
        showBottomToast("复制成功")
    }

    private fun openSiteLink(link: String) {
        if (link.isBlank()) {
            showBottomToast("链接为空")
            return
        }
        val uri = if (link.startsWith("http://") || link.startsWith("https://")) {
            link
        } else {
            "https://$link"
        }
        runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
        }.onFailure {
            showBottomToast("无法打开链接")
        }
    }

    /**
     * Draws cached state at once, or a loading state without one, and always starts a fresh fetch.
     * The result is applied only if this dialog is still signDialog; on failure the dialog is
     * closed only when there is no cached state to show.
     */
    private fun showSignDialog() {
        val dialog = Dialog(requireContext(), R.style.AndroidUpdateDialog)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setContentView(R.layout.dialog_reward_sign)
        dialog.setCancelable(true)
        signDialog = dialog
        // Clears the field only for this dialog, so dismissing an older dialog does not drop the
        // reference to a newer one.
        dialog.setOnDismissListener {
            if (signDialog === dialog) {
                signDialog = null
            }
        }
        val btnSign = dialog.findViewById<TextView>(R.id.btnSignToday)
        dialog.show()
        // Sizes the window to 336 by 440 dp after show.
        dialog.window?.setLayout(dp(336), dp(440))

        cachedSignState?.let { cached ->
            setSignLoadingState(dialog, false)
            bindSignDialog(dialog, cached)
        } ?: run {
            setSignLoadingState(dialog, true)
            btnSign.text = "加载中..."
            btnSign.isEnabled = false
            btnSign.setOnClickListener(null)
        }

        viewLifecycleOwner.lifecycleScope.launch {
            val state = withContext(Dispatchers.IO) { runCatching { fetchSignState() }.getOrNull() }
            if (!isAdded || signDialog !== dialog) return@launch

            if (state == null) {
                if (cachedSignState == null) {
                    dialog.dismiss()
                }
                return@launch
            }

            cachedSignState = state
            setSignLoadingState(dialog, false)
            bindSignDialog(dialog, state)
        }
    }

    /**
     * Missing fields become 0 or false and the list is sorted by day. Non-object data or
     * non-numeric fields throw here; callers wrap the call in runCatching, which turns that into
     * null.
     */
    private suspend fun fetchSignState(): SignState? {
        val res = ApiService.signList()
        if (res.code != 200) return null
        val data = res.data?.asJsonObject ?: return null
        val listArray = data.getAsJsonArray("list")
        val list = if (listArray != null) {
            listArray.map { item ->
                val obj = item.asJsonObject
                SignItem(
                    id = obj.get("id")?.asInt ?: 0,
                    day = obj.get("day")?.asInt ?: 0,
                    type = obj.get("type")?.asInt ?: 0,
                    value = obj.get("value")?.asInt ?: 0
                )
            }
        } else {
            emptyList()
        }.sortedBy { it.day }

        val todaySign = data.get("today_sign")?.asBoolean ?: false
        val signedDay = data.get("signed_day")?.asInt ?: 0
        val rewardValue = data.get("reward_value")?.asInt ?: 0
        return SignState(list, todaySign, signedDay, rewardValue)
    }

    /**
     * Days 1 to 6 go to the grid and day 7 to its own card; a day absent from the list gets a
     * placeholder of type 1 and value 0. With signedDay = 3, days 1 to 3 show as signed and days 4
     * to 7 show their +value.
     */
    private fun bindSignDialog(dialog: Dialog, state: SignState) {
        val btnSign = dialog.findViewById<TextView>(R.id.btnSignToday)
        val tvSignDesc = dialog.findViewById<TextView>(R.id.tvSignDesc)
        val current = resolveCurrentItem(state)
        val currentType = current?.type ?: 1
        val currentValue = effectiveRewardValue(state, current)
        tvSignDesc.text = buildRewardDesc(state.todaySign, currentType, currentValue)

        val byDay = state.list.associateBy { it.day }
        (1..6).forEach { day ->
            val item = byDay[day] ?: SignItem(0, day, 1, 0)
            bindDay(dialog, dayViewId(day), item, day <= state.signedDay)
        }

        val item7 = byDay[7] ?: SignItem(0, 7, 1, 0)
        val day7Signed = state.signedDay >= 7
        bindDaySeven(dialog, item7, day7Signed)

        // Once today is signed, the button only closes the dialog.
        if (state.todaySign) {
            btnSign.text = "已签到"
            btnSign.isEnabled = true
            btnSign.alpha = 0.9f
            btnSign.setOnClickListener { dialog.dismiss() }
        } else {
            btnSign.text = "立即签到"
            btnSign.isEnabled = true
            btnSign.alpha = 1f
            btnSign.setOnClickListener {
                if (isSignSubmitting) return@setOnClickListener
                submitSign(dialog)
            }
        }
    }

    /**
     * Guarded both here and in the click listener. After a successful sign the state is fetched
     * again; the success toast appears even if that refresh fails.
     */
    private fun submitSign(dialog: Dialog) {
        if (isSignSubmitting) return
        isSignSubmitting = true
        val btnSign = dialog.findViewById<TextView>(R.id.btnSignToday)
        btnSign.isEnabled = false
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val res = withContext(Dispatchers.IO) { ApiService.signRes() }
                // A closed or replaced dialog skips everything else; the finally block still
                // clears the submitting flag.
                if (!isAdded || signDialog !== dialog) return@launch
                if (res.code == 200) {
                    val refreshed = withContext(Dispatchers.IO) { runCatching { fetchSignState() }.getOrNull() }
                    if (refreshed != null && signDialog === dialog) {
                        cachedSignState = refreshed
                        setSignLoadingState(dialog, false)
                        bindSignDialog(dialog, refreshed)
                    }
                    showBottomToast("签到成功")
                } else {
                    showBottomToast(res.msg ?: "签到失败")
                }
            } finally {
                // Re-enables the button unless it already shows the signed text; a rebind has
                // already set its own enabled state.
                isSignSubmitting = false
                if (signDialog === dialog) {
                    val btn = dialog.findViewById<TextView>(R.id.btnSignToday)
                    if (btn.text != "已签到") {
                        btn.isEnabled = true
                    }
                }
            }
        }
    }

    /**
     * The label uses item.day, so a placeholder item still shows the right day number; signed days
     * show the overlay and check icon in place of the value.
     */
    private fun bindDay(dialog: Dialog, containerId: Int, item: SignItem, signed: Boolean) {
        val container = dialog.findViewById<LinearLayout>(containerId)
        val icon = container.findViewById<ImageView>(R.id.dayIcon)
        val value = container.findViewById<TextView>(R.id.dayValue)
        val overlay = container.findViewById<View>(R.id.dayOverlay)
        val signedIcon = container.findViewById<ImageView>(R.id.daySignedIcon)
        container.findViewById<TextView>(R.id.dayLabel).text = "第${item.day}天"
        value.text = if (signed) "已签" else "+${item.value}"
        icon.setImageResource(iconRes(item.type))
        icon.visibility = View.VISIBLE
        value.visibility = View.VISIBLE
        overlay.visibility = if (signed) View.VISIBLE else View.GONE
        signedIcon.visibility = if (signed) View.VISIBLE else View.GONE
    }

    private fun bindDaySeven(dialog: Dialog, item: SignItem, signed: Boolean) {
        val icon = dialog.findViewById<ImageView>(R.id.day7Icon)
        icon.setImageResource(iconRes(item.type))
        icon.visibility = View.VISIBLE
        val value = dialog.findViewById<TextView>(R.id.day7Value)
        value.text = if (signed) "已签" else "+${item.value}"
        value.visibility = View.VISIBLE
        dialog.findViewById<TextView>(R.id.day7Label).text = "第${item.day}天"
        dialog.findViewById<View>(R.id.day7Overlay).visibility = if (signed) View.VISIBLE else View.GONE
        dialog.findViewById<View>(R.id.day7SignedIcon).visibility = if (signed) View.VISIBLE else View.GONE
    }

    /**
     * The next reward cycles through the list: with 7 items, signedDay = 3 gives index 3 and day
     * 4, and signedDay = 7 wraps to day 1. Lookup is by day value, so a list missing that day
     * gives null, which callers treat as type 1, value 0.
     */
    private fun resolveCurrentItem(state: SignState): SignItem? {
        if (state.list.isEmpty()) return null
        val index = state.signedDay % state.list.size
        val day = index + 1
        return state.list.firstOrNull { it.day == day }
    }

    /**
     * Yields the item's value, or 0 when there is no item.
     */
    private fun effectiveRewardValue(state: SignState, item: SignItem?): Int {
        if (state.todaySign) {
            return item?.value ?: 0
        }
        if (item == null) return 0
        return item.value
    }

    /**
     * Type 2 selects the cash wording and any other type the minutes wording; the prefix depends
     * on whether today is already signed.
     */
    private fun buildRewardDesc(todaySign: Boolean, type: Int, value: Int): String {
        val prefix = if (todaySign) "明日签到领取：" else "今日签到赠送："
        return if (type == 2) "$prefix${value}元红包" else "$prefix${value}分钟会员时长"
    }

    private fun iconRes(type: Int): Int {
        return if (type == 2) R.drawable.sign_gold else R.drawable.sign_speed
    }

    /**
     * Any value other than 1 to 5 maps to the sixth cell.
     */
    private fun dayViewId(day: Int): Int {
        return when (day) {
            1 -> R.id.day1
            2 -> R.id.day2
            3 -> R.id.day3
            4 -> R.id.day4
            5 -> R.id.day5
            else -> R.id.day6
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the dialog layout the same size while loading; labels and
     * overlays are left as they are.
     */
    private fun setSignLoadingState(dialog: Dialog, loading: Boolean) {
        val visibility = if (loading) View.INVISIBLE else View.VISIBLE
        dialog.findViewById<TextView>(R.id.tvSignDesc).visibility = visibility
        listOf(R.id.day1, R.id.day2, R.id.day3, R.id.day4, R.id.day5, R.id.day6).forEach { id ->
            val container = dialog.findViewById<LinearLayout>(id)
            container.findViewById<ImageView>(R.id.dayIcon).visibility = visibility
            container.findViewById<TextView>(R.id.dayValue).visibility = visibility
        }
        dialog.findViewById<ImageView>(R.id.day7Icon).visibility = visibility
        dialog.findViewById<TextView>(R.id.day7Value).visibility = visibility
    }

    /**
     * The original top padding is captured once, so repeated inset passes do not stack: a base of
     * 12px with a 24px status bar stays 36px every time, not 60px.
     */
    private fun applyWindowInsets(content: View) {
        val basePaddingTop = content.paddingTop
        ViewCompat.setOnApplyWindowInsetsListener(content) { v, insets ->
            val statusBarTop = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            v.setPadding(v.paddingStart, basePaddingTop + statusBarTop, v.paddingEnd, v.paddingBottom)
            insets
        }
        // Asks for an inset pass so the listener also runs for a view that is already attached.
        content.requestApplyInsets()
    }

    /**
     * The overlay is removed without reporting completion. Dismissing the dialog fires its
     * listener, and coroutines in the view lifecycle scope are cancelled with the view.
     */
    override fun onDestroyView() {
        rewardGuideShowing = false
        rewardGuideOverlay?.let { overlay ->
            (overlay.parent as? ViewGroup)?.removeView(overlay)
        }
        rewardGuideOverlay = null
        activeToast?.cancel()
        signDialog?.dismiss()
        signDialog = null
        super.onDestroyView()
    }

    /**
     * Cancels the previous toast so quick messages replace each other instead of queuing.
     */
    private fun showBottomToast(message: String) {
        activeToast?.cancel()
        val toast = Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT)
        toast.show()
        activeToast = toast
    }

    /**
     * Rounds to the nearest pixel: 15dp at density 2.75 is 41.25 + 0.5 = 41.75, giving 41.
     */
    private fun dp(value: Int): Int {
        return (value * resources.displayMetrics.density + 0.5f).toInt()
    }

    private inner class HotSitesAdapter : RecyclerView.Adapter<HotSitesAdapter.HotSiteViewHolder>() {
        private val items = mutableListOf<AppItem>()

        /**
         * Replaces the whole list and redraws every row.
         */
        fun submitList(newItems: List<AppItem>) {
            items.clear()
            items.addAll(newItems)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HotSiteViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_reward_site_card, parent, false)
            return HotSiteViewHolder(view)
        }

        override fun onBindViewHolder(holder: HotSiteViewHolder, position: Int) {
            // Slot numbers are 1-based positions: the first card is slot 1.
            holder.bind(items[position], position + 1)
        }

        override fun getItemCount(): Int = items.size

        inner class HotSiteViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val iconView: ImageView = itemView.findViewById(R.id.ivSiteIcon)
            private val nameView: TextView = itemView.findViewById(R.id.tvSiteName)
            private val contentView: TextView = itemView.findViewById(R.id.tvSiteContent)
            private val copyView: TextView = itemView.findViewById(R.id.tvCopyLink)

            fun bind(item: AppItem, slotIndex: Int) {
                nameView.text = item.name.orEmpty()
                contentView.text = item.content.orEmpty()
                // Tapping the copy view reports the click, waits for the report, then opens the
                // link. Tapping the card reports in the background and copies the link at once.
                copyView.setOnClickListener {
                    recordWebsiteSlotClickThenOpen(slotIndex, item.link)
                }
                itemView.setOnClickListener {
                    recordWebsiteSlotClick(slotIndex, item.link)
                    copyLink(item.link.orEmpty())
                }
                loadSiteIcon(iconView, item.icon)
            }
        }
    }

    // Reports a click on a hot-site slot; a non-200 answer is only logged.
    private suspend fun requestWebsiteSlotClick(slotIndex: Int, link: String?) {
        val res = withContext(Dispatchers.IO) {
            ApiService.websiteSlotClickRes(slot = slotIndex, url = link)
        }
        if (res != null && res.code != 200) {
            Log.w("vpnapp.example", "website_slot_click failed code=${res.code}, msg=${res.msg}")
        }
    }

    /**
     * Only slots 1 to 8 are reported. This uses the fragment's lifecycleScope, not the view's, so
     * the report can outlive the view until the fragment itself is destroyed.
     */
    private fun recordWebsiteSlotClick(slotIndex: Int, link: String?) {
        if (slotIndex !in 1..8) return
        lifecycleScope.launch {
            requestWebsiteSlotClick(slotIndex, link)
        }
    }

    /**
     * Outside slots 1 to 8 the link opens at once. Otherwise it opens after the report returns,
     * and only if the fragment is still added.
     */
    private fun recordWebsiteSlotClickThenOpen(slotIndex: Int, link: String?) {
        if (slotIndex !in 1..8) {
            openSiteLink(link.orEmpty())
            return
        }
        lifecycleScope.launch {
            requestWebsiteSlotClick(slotIndex, link)
            if (isAdded) {
                openSiteLink(link.orEmpty())
            }
        }
    }

    /**
     * Splits the gutter between the two columns and adds top spacing from the second row on.
     * Position 3 is in the right column of row two, so it gets top = 15dp and left = half the gap;
     * with a 41px gap, integer halving gives 20.
     */
    private class HotSitesSpacingDecoration(
        private val horizontalSpace: Int,
        private val verticalSpace: Int
    ) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            val position = parent.getChildAdapterPosition(view)
            if (position == RecyclerView.NO_POSITION) return
            val isLeftColumn = position % 2 == 0
            outRect.top = if (position >= 2) verticalSpace else 0
            if (isLeftColumn) {
                outRect.right = horizontalSpace / 2
            } else {
                outRect.left = horizontalSpace / 2
            }
        }
    }

    companion object {
        /**
         * Log type sent by reportGuideRecord when the reward guide finishes.
         */
        private const val REWARD_GUIDE_LOG_TYPE = 2
    }

}
