/*
 * Shows the account's devices and its activation codes on one screen, both filled from a single
 * device-list request. onCreate binds views, pads the content below the status bar, attaches two
 * RecyclerView adapters to the mutable lists items and activationItems, and then fetches.
 * fetchDeviceList parses the response with lenient JSON readers that try several key names in
 * turn, refills both lists, sizes the code list, and fills the summary and rule text. Creating a
 * code or confirming a delete shows the loading mask, calls the API and refetches on success,
 * while the mask's visibility blocks a second such request.
 */
package com.belvetec.ang.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.belvetec.ang.R
import com.belvetec.ang.network.ApiService
import com.belvetec.ang.util.DeviceIdentityProvider
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

class DeviceListActivity : AppCompatActivity() {

    companion object {
        /**
         * Full height of one activation row in dp, 86 + 16 + 12 = 114, which resizeActivationList
         * multiplies by the row count.
         */
        private const val ACTIVATION_ITEM_TOTAL_HEIGHT_DP = 86f + 16f + 12f
        private const val DELETE_STATUS_DEVICE = 1
        private const val DELETE_STATUS_ACTIVATION = 2
    }

    /**
     * Backing list owned by the activity and shared with DeviceListAdapter, so it is cleared and
     * refilled in place rather than replaced.
     */
    private val items = mutableListOf<DeviceItem>()
    /**
     * Shared with ActivationAdapter in the same way; after each refill, notifyDataSetChanged must
     * be called for the rows to update.
     */
    private val activationItems = mutableListOf<ActivationItem>()
    private lateinit var adapter: DeviceListAdapter
    private lateinit var activationAdapter: ActivationAdapter
    private lateinit var deviceContent: View
    private lateinit var recyclerView: RecyclerView
    private lateinit var activationList: RecyclerView
    private lateinit var activationCount: TextView
    private lateinit var activationRule: TextView
    private lateinit var emptyActivation: View
    private lateinit var createActivation: View
    /**
     * Top padding from the layout, captured once so each insets pass adds the status-bar height to
     * this base instead of to padding it already increased.
     */
    private var basePaddingTop = 0
    /**
     * Kept so that showBottomToast can cancel the previous toast before showing a new one.
     */
    private var activeToast: Toast? = null
    private lateinit var loadingMask: View
    /**
     * Counts taps on the local device entry and is reset to 0 once the threshold in
     * openHiddenMainPage is reached.
     */
    private var localDeviceTapCount = 0

    private lateinit var btnBack: View
    /**
     * MD5 hex of the device identity, computed on first use, which happens when setupList builds
     * the device adapter; a blank identity gives "".
     */
    private val localDeviceId: String by lazy { md5Hex(DeviceIdentityProvider.get(this).deviceId) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UiSystemBars.applyNodeListStyle(window)
        setContentView(R.layout.activity_device_list)

        // Must run first, because the steps that follow read the lateinit views and basePaddingTop
        // that it sets.
        bindViews()
        applyWindowInsets()
        setupList()
        // Starts an asynchronous load, so both lists are empty until the response arrives.
        fetchDeviceList()

        btnBack.setOnClickListener { finish() }
    }

    private fun bindViews() {
        deviceContent = findViewById(R.id.deviceContent)
        basePaddingTop = deviceContent.paddingTop
        btnBack = findViewById(R.id.btnBack)
        recyclerView = findViewById(R.id.recyclerDevices)
        activationList = findViewById(R.id.recyclerActivations)
        activationCount = findViewById(R.id.tvActivationCount)
        activationRule = findViewById(R.id.tvActivationRule)
        emptyActivation = findViewById(R.id.emptyActivation)
        createActivation = findViewById(R.id.btnCreateActivation)
        loadingMask = findViewById(R.id.loadingMask)
    }

    private fun applyWindowInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(deviceContent) { v, insets ->
            val statusTop = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            // Start, end and bottom padding are kept, and only the top becomes the base value plus
            // the current status-bar inset.
            v.setPadding(v.paddingStart, basePaddingTop + statusTop, v.paddingEnd, v.paddingBottom)
            insets
        }
        // Asks for an insets dispatch so the listener runs for the view's current state and not
        // only on later changes.
        deviceContent.requestApplyInsets()
    }

    private fun setupList() {
        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = DeviceListAdapter(
            items,
            localDeviceId,
            { showDeleteDeviceConfirm(it) },
            { openHiddenMainPage() }
        )
        recyclerView.adapter = adapter
        // Nested scrolling is off, so the height that resizeActivationList sets on the activation
        // list determines how many of its rows are laid out.
        recyclerView.isNestedScrollingEnabled = false

        activationList.layoutManager = LinearLayoutManager(this)
        activationAdapter = ActivationAdapter(
            items = activationItems,
            onCopy = { copyActivationCode(it) },
            onDelete = { showDeleteActivationConfirm(it) }
        )
        activationList.adapter = activationAdapter
        activationList.isNestedScrollingEnabled = false
        activationList.setHasFixedSize(false)
        // Only creation has no confirmation dialog; both delete paths ask first.
        createActivation.setOnClickListener { createShareDeviceCode() }
    }

    // Repeated taps on the local device entry open the main page.
    private fun openHiddenMainPage() {
        // With the threshold of 15, the first 14 taps only count and the 15th opens HomeActivity
        // and starts the count again.
        localDeviceTapCount += 1
        if (localDeviceTapCount < 15) {
            return
        }
        localDeviceTapCount = 0
        val intent = Intent(this, HomeActivity::class.java)
        // Reuses an existing HomeActivity instance and removes the activities stacked above it,
        // instead of opening a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
    }

    private fun fetchDeviceList() {
        lifecycleScope.launch {
            // The request sends no parameters, and one response feeds both the device list and the
            // activation data.
            val response = ApiService.deviceList(emptyMap())
            // On a non-200 code, the existing rows, summary and rule are left as they were, and
            // the message falls back to the numeric code when msg is null.
            if (response.code != 200) {
                showBottomToast("fetch device list failed: ${response.msg ?: response.code}")
                return@launch
            }
            val list = extractDeviceList(response.data)
            items.clear()
            items.addAll(list)
            adapter.notifyDataSetChanged()

            val activationList = extractActivationList(response.data)
            activationItems.clear()
            activationItems.addAll(activationList)
            activationAdapter.notifyDataSetChanged()
            // The list height is set from the parsed count, so the view's height always matches
            // the rows just loaded.
            resizeActivationList(activationList.size)
            // Uses the whole response, not only the parsed list, because the counts may come from
            // top-level fields.
            updateActivationSummary(response.data, activationList)
            updateActivationRule(response.data)
        }
    }

    private fun createShareDeviceCode() {
        // A visible mask means another create or delete is in progress, so the tap is ignored.
        if (loadingMask.visibility == View.VISIBLE) return
        showLoading(true)
        lifecycleScope.launch {
            try {
                val response = ApiService.shareDeviceCode(emptyMap())
                if (response.code == 200) {
                    showBottomToast("创建成功")
                    // fetchDeviceList only launches its own coroutine, so the finally below hides
                    // the mask without waiting for the refreshed data.
                    fetchDeviceList()
                } else {
                    showBottomToast(response.msg ?: "创建失败")
                }
            } finally {
                showLoading(false)
            }
        }
    }

    private fun showLoading(show: Boolean) {
        loadingMask.visibility = if (show) View.VISIBLE else View.GONE
        // Disables the create button together with showing the mask, as a second barrier against
        // repeated taps.
        createActivation.isEnabled = !show
    }

    private fun showDeleteDeviceConfirm(item: DeviceItem) {
        AlertDialog.Builder(this)
            .setTitle("确认删除")
            .setMessage("确定要删除该设备吗？")
            .setNegativeButton("取消", null)
            .setPositiveButton("删除") { _, _ -> deleteDevice(item) }
            .show()
    }

    private fun showDeleteActivationConfirm(item: ActivationItem) {
        AlertDialog.Builder(this)
            .setTitle("确认删除")
            .setMessage("确定要删除该激活码吗？")
            .setNegativeButton("取消", null)
            .setPositiveButton("删除") { _, _ -> deleteShareDeviceCode(item) }
            .show()
    }

    private fun deleteDevice(item: DeviceItem) {
        // Rows whose "id" was missing, null or non-positive are read as 0 or less and cannot be
        // deleted by id.
        if (item.id <= 0) {
            showBottomToast("缺少设备ID")
            return
        }
        // The id check comes before the busy check, so a missing id is reported even while another
        // request is running.
        if (loadingMask.visibility == View.VISIBLE) return
        showLoading(true)
        lifecycleScope.launch {
            try {
                val response = ApiService.deleteDevice(mapOf("id" to item.id))
                if (response.code == 200) {
                    showBottomToast("删除成功")
                    fetchDeviceList()
                } else {
                    showBottomToast(response.msg ?: "删除失败")
                }
            } finally {
                showLoading(false)
            }
        }
    }

    private fun deleteShareDeviceCode(item: ActivationItem) {
        // Same id rule as deleteDevice: a code without a positive id shows a message and no
        // request is sent.
        if (item.id <= 0) {
            showBottomToast("缺少激活码ID")
            return
        }
        if (loadingMask.visibility == View.VISIBLE) return
        showLoading(true)
        lifecycleScope.launch {
            try {
                val response = ApiService.deleteShareDeviceCode(mapOf("id" to item.id))
                if (response.code == 200) {
                    showBottomToast("删除成功")
                    fetchDeviceList()
                } else {
                    showBottomToast(response.msg ?: "删除失败")
                }
            } finally {
                showLoading(false)
            }
        }
    }


    /**
     * With 3 codes the height is 3 × 114 = 342 dp, or 684 px at density 2; with none it falls back
     * to WRAP_CONTENT.
     */
    private fun resizeActivationList(count: Int) {
        val params = activationList.layoutParams
        params.height = if (count <= 0) {
            ViewGroup.LayoutParams.WRAP_CONTENT
        } else {
            dp(ACTIVATION_ITEM_TOTAL_HEIGHT_DP * count)
        }
        activationList.layoutParams = params
    }

    private fun extractDeviceList(data: JsonElement?): List<DeviceItem> {
        // Accepts three layouts: a bare array, an object with a "list" array, or an object whose
        // "data" object holds a "list" array; anything else yields an empty list.
        val array = when {
            data == null -> null
            data.isJsonArray -> data.asJsonArray
            data.isJsonObject -> {
                val obj = data.asJsonObject
                val listElement = obj.get("list")
                when {
                    listElement != null && listElement.isJsonArray -> listElement.asJsonArray
                    // Reached when "list" is absent or not an array, so a nested "data.list" is
                    // only used if no top-level array exists.
                    obj.get("data")?.isJsonObject == true -> {
                        val inner = obj.get("data").asJsonObject
                        inner.get("list")?.takeIf { it.isJsonArray }?.asJsonArray
                    }
                    else -> null
                }
            }
            else -> null
        } ?: return emptyList()

        return parseDeviceArray(array)
    }

    private fun parseDeviceArray(array: JsonArray): List<DeviceItem> {
        // Entries that are not objects are dropped rather than failing the whole parse.
        return array.mapNotNull { element ->
            if (!element.isJsonObject) return@mapNotNull null
            val obj = element.asJsonObject
            val rowId = readInt(obj, "id")
            val deviceId = obj.get("device_id")?.takeUnless { it.isJsonNull }?.asString.orEmpty()
            val deviceName = obj.get("device_name")?.takeUnless { it.isJsonNull }?.asString.orEmpty()
            val lastTime = obj.get("updated_at")?.takeUnless { it.isJsonNull }?.asLong ?: 0L
            // Uses "province", falling back to "region" only when "province" is absent or null.
            val province = readString(obj, "province", "region")
            val city = readString(obj, "city")
            val location = listOf(
                province,
                city
            )
                .filter { it.isNotBlank() }
                .joinToString(" ")
            // A row is dropped only when it has no device id, no name and no positive update time;
            // any one of these keeps it.
            if (deviceId.isBlank() && deviceName.isBlank() && lastTime <= 0L) {
                return@mapNotNull null
            }
            // Non-blank rows without a name are still shown, under the placeholder name.
            val name = if (deviceName.isBlank()) "Unknown Device" else deviceName
            val meta = listOf(
                location,
                formatDate(lastTime)
            )
                .filter { it.isNotBlank() && it != "-" }
                .joinToString(" ")
            DeviceItem(
                id = rowId,
                deviceName = name,
                deviceId = deviceId,
                updatedAt = meta
            )
        }
    }

    data class ActivationItem(
        val id: Int,
        val code: String,
        val createdAt: String,
        val activatedAt: String,
        val status: Int,
        val usedBy: String
    ) {
        /**
         * Because && binds tighter than ||, a code counts as used when its status is neither 0 nor
         * 1, or it names a user, or it has an activation time.
         */
        fun isUsed(): Boolean = status != 0 && status != 1 || usedBy.isNotBlank() || activatedAt.isNotBlank()
    }

    private fun extractActivationList(data: JsonElement?): List<ActivationItem> {
        if (data == null || !data.isJsonObject) return emptyList()
        val root = data.asJsonObject
        // Reads lists from a nested "data" object when present, otherwise from the root itself.
        val inner = root.get("data")?.takeIf { it.isJsonObject }?.asJsonObject ?: root
        val listKeys = listOf("share_code_list", "activation_list", "activate_list", "code_list", "device_code_list")
        // Every key is looked up, but the first one in this order that holds an array wins; if
        // none do, the result is empty.
        val listArray = listKeys
            .mapNotNull { key -> inner.get(key)?.takeIf { it.isJsonArray }?.asJsonArray }
            .firstOrNull() ?: return emptyList()

        return listArray.mapNotNull { element ->
            if (!element.isJsonObject) return@mapNotNull null
            val obj = element.asJsonObject
            // Takes the first present non-null value among these keys, or "" if none is found,
            // which the row then shows as a status instead of a code.
            val code = readString(obj, "code", "activation_code", "activate_code")
            ActivationItem(
                id = readInt(obj, "id"),
                code = code,
                createdAt = readTimeString(obj, "created_at", "create_time"),
                activatedAt = readTimeString(obj, "activated_at"),
                status = readInt(obj, "status"),
                usedBy = readString(obj, "bind_user_invite_code", "used_by", "invite_code", "user_invite_code")
            )
        }
    }

    private fun updateActivationSummary(data: JsonElement?, codes: List<ActivationItem>) {
        val root = if (data?.isJsonObject == true) data.asJsonObject else null
        val inner = root?.get("data")?.takeIf { it.isJsonObject }?.asJsonObject ?: root
        // readInt returns 0 rather than null for missing keys, so the fallback to codes.size
        // applies only when data is not an object.
        val bought = inner?.let {
            readInt(it, "device_num", "buy_device_num", "total_device_num", "device_total")
        } ?: codes.size
        // Same rule: with an object response and none of these keys, used is 0; the count of used
        // codes applies only when data is not an object.
        val used = inner?.let {
            readInt(it, "used_share_code_num", "used_device_num", "used_num", "device_used")
        } ?: codes.count { it.isUsed() }
        activationCount.text = "已购买设备数 $bought / 已用设备数 $used"
        // The empty view and the list are toggled together, so exactly one of the two is visible.
        emptyActivation.visibility = if (codes.isEmpty()) View.VISIBLE else View.GONE
        activationList.visibility = if (codes.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun updateActivationRule(data: JsonElement?) {
        val root = if (data?.isJsonObject == true) data.asJsonObject else null
        val inner = root?.get("data")?.takeIf { it.isJsonObject }?.asJsonObject ?: root
        // Takes "device_tip" only if it is an array, and keeps its non-null, non-blank entries as
        // lines of text.
        val tips = inner?.get("device_tip")
            ?.takeIf { it.isJsonArray }
            ?.asJsonArray
            ?.mapNotNull { item ->
                if (item.isJsonNull) null else item.asString?.takeIf { it.isNotBlank() }
            }
            .orEmpty()
        // Without any tips, the rule text is hidden instead of being shown empty.
        if (tips.isEmpty()) {
            activationRule.visibility = View.GONE
            return
        }
        activationRule.visibility = View.VISIBLE
        activationRule.text = tips.joinToString("\n")
    }

    private fun copyActivationCode(code: String) {
        // The as? cast yields null if the service is not a ClipboardManager, and then nothing is
        // copied.
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        clipboard?.setPrimaryClip(ClipData.newPlainText("activation_code", code))
        showBottomToast("已复制")
    }

    private fun formatDate(raw: Long): String {
        if (raw <= 0) return "-"
        // Values below 10^12 are taken as seconds, so 1_700_000_000 becomes 1_700_000_000_000 ms,
        // while larger values are used as milliseconds.
        val millis = if (raw < 1_000_000_000_000L) raw * 1000 else raw
        val date = Date(millis)
        // Formats in the device's default locale and time zone, so the same timestamp can show as
        // a different day on different devices.
        val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        return formatter.format(date)
    }

    private fun formatDateTime(raw: Long): String {
        // Returns "--" for a missing time, unlike the "-" from formatDate, and applies the same
        // seconds-or-milliseconds rule.
        if (raw <= 0) return "--"
        val millis = if (raw < 1_000_000_000_000L) raw * 1000 else raw
        val date = Date(millis)
        val formatter = SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.getDefault())
        return formatter.format(date)
    }

    private fun md5Hex(value: String): String {
        if (value.isBlank()) return ""
        val digest = MessageDigest.getInstance("MD5")
        val bytes = digest.digest(value.toByteArray(Charsets.UTF_8))
        return buildString(bytes.size * 2) {
            // Each byte becomes two lowercase hex digits, so the 16-byte digest gives a
            // 32-character string.
            bytes.forEach { byte -> append("%02x".format(byte)) }
        }
    }

    fun showBottomToast(message: String) {
        // Cancelling the previous toast replaces it at once, so rapid messages do not queue behind
        // each other.
        activeToast?.cancel()
        val toast = Toast.makeText(this, message, Toast.LENGTH_SHORT)
        // Places the toast at the bottom centre, raised by 80 dp converted to pixels.
        toast.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, dp(80f))
        toast.show()
        activeToast = toast
    }

    private fun dp(value: Float): Int {
        // The pixel result is truncated by toInt, so 1.5 dp at density 1 becomes 1 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics)
            .toInt()
    }

    data class DeviceItem(
        val id: Int,
        val deviceName: String,
        val deviceId: String,
        val updatedAt: String
    )

    private class ActivationAdapter(
        private val items: List<ActivationItem>,
        private val onCopy: (String) -> Unit,
        private val onDelete: (ActivationItem) -> Unit
    ) : RecyclerView.Adapter<ActivationAdapter.Vh>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Vh {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_activation_code, parent, false)
            return Vh(view, onCopy, onDelete)
        }

        override fun onBindViewHolder(holder: Vh, position: Int) {
            // Items are read by position from the shared list, so the count and contents only
            // agree after notifyDataSetChanged.
            holder.bind(items[position])
        }

        override fun getItemCount(): Int = items.size

        class Vh(
            itemView: View,
            private val onCopy: (String) -> Unit,
            private val onDelete: (ActivationItem) -> Unit
        ) : RecyclerView.ViewHolder(itemView) {
            private val code = itemView.findViewById<TextView>(R.id.tvCode)
            private val createdAt = itemView.findViewById<TextView>(R.id.tvCreatedAt)
            private val usedBy = itemView.findViewById<TextView>(R.id.tvUsedBy)
            private val copy = itemView.findViewById<View>(R.id.btnCopy)
            private val delete = itemView.findViewById<View>(R.id.btnDelete)

            /**
             * Sets every view and listener on each call, because recycled holders still carry
             * values from their previous item.
             */
            fun bind(item: ActivationItem) {
                // A code without text shows its used or unused status in place of the code.
                code.text = if (item.code.isBlank()) {
                    "激活码：${if (item.isUsed()) "已激活" else "暂未激活"}"
                } else {
                    "激活码：${item.code}"
                }
                // A used code shows its activation time, otherwise its creation time, with "--"
                // when that value is blank.
                createdAt.text = if (item.isUsed()) {
                    "激活于：${item.activatedAt.ifBlank { "--" }}"
                } else {
                    "创建于：${item.createdAt.ifBlank { "--" }}"
                }
                // Checks the user first, then the activation time, so a code with both shows the
                // user text.
                usedBy.text = if (item.usedBy.isNotBlank()) {
                    "已被用户${item.usedBy}激活"
                } else if (item.activatedAt.isNotBlank()) {
                    "已激活"
                } else {
                    "暂未激活"
                }
                copy.visibility = if (item.code.isBlank()) View.GONE else View.VISIBLE
                // The blank check repeats the visibility rule, so a blank code is never passed to
                // onCopy.
                copy.setOnClickListener { if (item.code.isNotBlank()) onCopy(item.code) }
                delete.setOnClickListener { onDelete(item) }
            }
        }
    }

    private fun readString(obj: JsonObject, vararg keys: String): String {
        for (key in keys) {
            // Returns the first key whose value is present and not JSON null, even if that value
            // is an empty string.
            val value = obj.get(key)?.takeUnless { it.isJsonNull }?.asString
            if (value != null) return value
        }
        return ""
    }

    private fun readLong(obj: JsonObject, vararg keys: String): Long {
        for (key in keys) {
            // Same lookup as readString, giving 0L when no key is present.
            val value = obj.get(key)?.takeUnless { it.isJsonNull }?.asLong
            if (value != null) return value
        }
        return 0L
    }

    // Accepts either a numeric timestamp or an already formatted time string.
    private fun readTimeString(obj: JsonObject, vararg keys: String): String {
        for (key in keys) {
            val raw = obj.get(key)?.takeUnless { it.isJsonNull } ?: continue
            // runCatching makes a non-numeric string return null here instead of throwing, and a
            // numeric string is also read as a timestamp.
            val timestamp = runCatching { raw.asLong }.getOrNull()
            // A timestamp of 0 or less falls through to the string form, so a stored 0 is returned
            // as "0".
            if (timestamp != null && timestamp > 0L) {
                return formatDateTime(timestamp)
            }
            // Otherwise the trimmed string is used as is; a blank value moves on to the next key.
            runCatching { raw.asString }.getOrNull()?.trim()?.takeIf { it.isNotBlank() }?.let {
                return it
            }
        }
        return ""
    }

    private fun readInt(obj: JsonObject, vararg keys: String): Int {
        for (key in keys) {
            // Returns the first present, non-null key as an Int, so a stored 0 stops the search
            // just like any other value.
            val value = obj.get(key)?.takeUnless { it.isJsonNull }?.asInt
            if (value != null) return value
        }
        // A missing value and an explicit 0 both return 0, which the delete methods treat as
        // having no id.
        return 0
    }
}
