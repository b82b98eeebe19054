/*
 * Lets the user pick a coupon for a plan and hands the choice back to the calling screen. Plan id,
 * plan price and a direct-only flag come from the launching intent. Coupon pages are loaded
 * through fetchCouponResponse on the IO dispatcher and parsed from loosely shaped JSON into
 * CouponItem values, each judged usable or not against the plan. Every loaded coupon is kept in
 * coupons, and rebuildRows turns that into rows, the list the adapter reads, with usable coupons
 * first. Tapping a usable coupon returns its fields as result extras; leaving when every loaded
 * coupon is unusable returns EXTRA_NO_USABLE_COUPON, and redeeming a code reloads from page one.
 */
package com.belvetec.ang.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.belvetec.ang.R
import com.belvetec.ang.network.ApiService

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CouponSelectActivity : AppCompatActivity() {
    /**
     * Zero means the extra was absent. If planPrice or planId is not positive, isCouponUsable
     * accepts every coupon that passes the direct-only check, and a non-positive price makes every
     * discountAmount 0.
     */
    private var planId = 0
    private var planPrice = 0.0
    /**
     * When true, any coupon whose useType is not DIRECT_COUPON_TYPE is marked unusable.
     */
    private var directCouponOnly = false

    private lateinit var contentRoot: View
    private lateinit var etCode: EditText

    private lateinit var btnSubmit: View
    private lateinit var listView: RecyclerView
    private lateinit var emptyText: View

    /**
     * The layout's own top padding is captured once so the status-bar inset is added to this value
     * instead of piling up on repeated inset passes.
     */
    private var basePaddingTop = 0
    /**
     * Kept so a new toast cancels the one still showing instead of queuing behind it.
     */
    private var activeToast: Toast? = null

    /**
     * usable and discountAmount are computed once at parse time from the plan fields;
     * discountAmount is used only to order rows.
     */
    data class CouponItem(
        val id: Int,
        val title: String,
        val amount: Double,
        val useType: Int,
        val expireAt: Long,
        val rule: String,
        val ruleValue: Double,
        val planIds: Set<Int>,
        val usable: Boolean,
        val discountAmount: Double
    )

    /**
     * Holds every loaded page in server order; rows is derived from it and must be rebuilt after
     * each change.
     */
    private val coupons = ArrayList<CouponItem>()
    /**
     * The adapter holds this same list object, so every change to it must be followed by
     * notifyDataSetChanged.
     */
    private val rows = ArrayList<CouponRow>()
    /**
     * Taps on unusable coupons are ignored here, and CouponVh checks the same flag again.
     */
    private val adapter = CouponAdapter(rows) { item ->
        if (!item.usable) return@CouponAdapter
        returnSelectedCoupon(item)
    }
    /**
     * pageNo is the page being requested. isLoading drops overlapping requests, and
     * loadingCompleted stops paging after a short page or an error. hasLoaded keeps the empty view
     * hidden until the first response arrives.
     */
    private var pageNo = 1
    private var isLoading = false
    private var loadingCompleted = false
    private var hasLoaded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UiSystemBars.applyNodeListStyle(window)
        setContentView(R.layout.activity_coupon_select)
        planId = intent.getIntExtra(EXTRA_PLAN_ID, 0)
        planPrice = intent.getDoubleExtra(EXTRA_PLAN_PRICE, 0.0)
        directCouponOnly = intent.getBooleanExtra(EXTRA_DIRECT_COUPON_ONLY, false)

        contentRoot = findViewById(R.id.couponSelectContent)
        basePaddingTop = contentRoot.paddingTop
        // The toolbar button and the system back both go through finishWithNoUsableIfNeeded, so
        // both set the same result.
        findViewById<View>(R.id.btnBack).setOnClickListener { finishWithNoUsableIfNeeded() }
        etCode = findViewById(R.id.etCode)
        btnSubmit = findViewById(R.id.btnSubmit)
        btnSubmit.setOnClickListener { submitCode() }
        listView = findViewById(R.id.couponList)
        emptyText = findViewById(R.id.emptyText)
        // The view fields must be assigned before these calls use them. The fetch comes last
        // because it touches the adapter and emptyText.
        applyWindowInsets()
        setupBackHandler()
        setupList()
        fetchCouponList(reset = true)
    }

    private fun setupBackHandler() {
        // Registered with this activity as lifecycle owner and enabled from the start, so system
        // back never finishes the screen without running the result check.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    finishWithNoUsableIfNeeded()
                }
            }
        )
    }

    private fun applyWindowInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(contentRoot) { v, insets ->
            val statusTop = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            // Padding is computed from basePaddingTop rather than v.paddingTop. With a base of 16
            // and a status inset of 24, it becomes 40 on every pass, not 40 and then 64.
            v.setPadding(v.paddingStart, basePaddingTop + statusTop, v.paddingEnd, v.paddingBottom)
            insets
        }
        // Requests a fresh dispatch so the listener runs even if insets were dispatched before it
        // was set.
        contentRoot.requestApplyInsets()
    }

    private fun setupList() {
        listView.layoutManager = LinearLayoutManager(this)
        listView.adapter = adapter
        listView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls can trigger the next page.
                if (dy <= 0) return
                val lm = recyclerView.layoutManager as? LinearLayoutManager ?: return
                val total = lm.itemCount
                val lastVisible = lm.findLastVisibleItemPosition()
                if (isLoading || loadingCompleted) return
                // Load the next page once the list is scrolled near its end
                if (lastVisible >= total - 3) {
                    pageNo++
                    fetchCouponList(reset = false)
                }
            }
        })
    }

    private fun fetchCouponList(reset: Boolean) {
        // This return comes before the reset branch, so any call made while a request is in flight
        // has no effect, including a reset.
        if (isLoading) return
        if (reset) {
            pageNo = 1
            loadingCompleted = false
            hasLoaded = false
            coupons.clear()
            rows.clear()
            adapter.notifyDataSetChanged()
            // hasLoaded is now false, so the empty text stays hidden while the first page loads.
            updateEmptyState()
        }
        if (loadingCompleted) return
        isLoading = true
        lifecycleScope.launch {
            // lifecycleScope resumes on the main thread, so the list and flag updates below run on
            // the UI thread.
            val response = withContext(Dispatchers.IO) { fetchCouponResponse(this@CouponSelectActivity, pageNo) }
            if (response.code == 200) {
                val pageItems = extractCouponItems(response.data)
                hasLoaded = true
                coupons.addAll(pageItems)
                rebuildRows()
                // The page size is taken as 20. A shorter page ends paging; an exactly full last
                // page costs one more request, which returns fewer items.
                if (pageItems.size < 20) {
                    loadingCompleted = true
                }
            } else {
                hasLoaded = true
                loadingCompleted = true
            }
            isLoading = false
            updateEmptyState()
        }
    }

    private fun submitCode() {
        // A null text becomes empty, so an untouched field takes the early return.
        val code = etCode.text?.toString()?.trim().orEmpty()
        if (code.isEmpty()) {
            showToast("")
            return
        }
        // The button stays disabled during the request, and finally re-enables it even if the call
        // throws.
        btnSubmit.isEnabled = false
        lifecycleScope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    ApiService.codeCoupon(mapOf("code" to code))
                }
                if (response.code == 200) {
                    etCode.setText("")
                    showToast(response.msg ?: "")
                    // Reloads from page 1 so a newly redeemed coupon shows up in the list.
                    fetchCouponList(reset = true)
                } else {
                    showToast(response.msg ?: "")
                }
            } finally {
                btnSubmit.isEnabled = true
            }
        }
    }

    private fun finishWithNoUsableIfNeeded() {
        // A result is set only when at least one coupon was loaded and none is usable. An empty
        // list, or any usable coupon, finishes without setting a result. Only the pages loaded so
        // far are checked.
        if (coupons.isNotEmpty() && coupons.none { it.usable }) {
            val data = Intent().putExtra(EXTRA_NO_USABLE_COUPON, true)
            setResult(Activity.RESULT_OK, data)
        }
        finish()
    }

    private fun rebuildRows() {
        rows.clear()
        // For example, usable discounts 5 and 12 with one unusable 3 give [12, 5, header, 3]. The
        // sort is stable, so ties keep load order. The header is added only when some coupon is
        // unusable.
        val usable = coupons.filter { it.usable }.sortedByDescending { it.discountAmount }
        val unavailable = coupons.filter { !it.usable }.sortedByDescending { it.discountAmount }
        rows.addAll(usable.map { CouponRow.Coupon(it) })
        if (unavailable.isNotEmpty()) {
            rows.add(CouponRow.UnavailableHeader)
            rows.addAll(unavailable.map { CouponRow.Coupon(it) })
        }
        adapter.notifyDataSetChanged()
    }

    private fun extractCouponItems(data: JsonElement?): List<CouponItem> {
        if (data == null || !data.isJsonObject) return emptyList()
        val root = data.asJsonObject
        // Used only when root.data is itself an object.
        val nested = root.get("data")?.takeIf { it.isJsonObject }?.asJsonObject
        // The coupon array may sit at several places in the response
        val listEl = root.get("list")
            ?: nested?.get("list")
            ?: root.get("data")
            ?: root
        // The first non-null candidate wins even if it is not an array. A non-array "list" at the
        // root therefore yields no items, and the later places are not tried.
        if (!listEl.isJsonArray) return emptyList()

        return listEl.asJsonArray.mapNotNull { el ->
            if (!el.isJsonObject) return@mapNotNull null
            val o = el.asJsonObject
            val amount = o.readDouble("amount", "price", "money", "value")
            // A missing or zero use_type becomes DIRECT_COUPON_TYPE.
            val useType = o.readInt("use_type").let { if (it == 0) DIRECT_COUPON_TYPE else it }
            val ruleValue = o.readDouble("rule_value")
            val planIds = o.readIntSet("plan_ids")
            // Uses the current plan fields, so items from every page are judged against the same
            // plan.
            val usable = isCouponUsable(useType, planIds, ruleValue)

            CouponItem(
                id = o.readInt(""),
                title = o.readString("name", "title").ifBlank { "" },
                amount = amount,
                useType = useType,
                expireAt = o.readLong("expired_at", "expire_at", "valid_at", "end_time"),
                rule = o.readString("rule_content", "rule", "desc", "description", "remark"),
                ruleValue = ruleValue,
                planIds = planIds,
                usable = usable,
                discountAmount = calculateDiscountAmount(amount, useType)
            )
        }
    }

    private fun isCouponUsable(useType: Int, planIds: Set<Int>, ruleValue: Double): Boolean {
        // The direct-only check applies even when no plan was given.
        if (directCouponOnly && useType != DIRECT_COUPON_TYPE) return false
        if (planPrice <= 0.0 || planId <= 0) return true
        // An empty planIds set means the coupon applies to any plan. For example, planId 3, price
        // 30, ids {2, 3} and ruleValue 50 give false, because 30 < 50.
        val planMatches = planIds.isEmpty() || planIds.contains(planId)
        return planMatches && planPrice >= ruleValue
    }

    private fun calculateDiscountAmount(value: Double, useType: Int): Double {
        if (planPrice <= 0.0) return 0.0
        // For useType 2 the result is planPrice * (10 - value) / 10, so price 30 and value 8 give
        // 6. Any other type uses the value itself.
        val amount = if (useType == 2) planPrice * (10.0 - value) / 10.0 else value
        // Clamped to the range [0, planPrice]. For example, a value of 50 on a price of 30 gives
        // 30, and a negative result gives 0.
        return amount.coerceAtLeast(0.0).coerceAtMost(planPrice)
    }

    private fun updateEmptyState() {
        // The empty text is shown only after a response, while not loading, with no coupons; the
        // list is hidden then.
        val empty = hasLoaded && !isLoading && coupons.isEmpty()
        emptyText.isVisible = empty
        listView.isVisible = !empty
    }

    private fun showToast(message: String) {
        activeToast?.cancel()
        activeToast = Toast.makeText(this, message, Toast.LENGTH_SHORT).also { it.show() }
    }

    private fun returnSelectedCoupon(item: CouponItem) {
        // EXTRA_NO_USABLE_COUPON is not set on this path.
        setResult(
            Activity.RESULT_OK,
            Intent()
                .putExtra(EXTRA_COUPON_ID, item.id)
                .putExtra(EXTRA_COUPON_NAME, item.title)
                .putExtra(EXTRA_COUPON_VALUE, item.amount)
                .putExtra(EXTRA_COUPON_RULE_VALUE, item.ruleValue)
                .putExtra(EXTRA_COUPON_USE_TYPE, item.useType)
        )
        finish()
    }

    /**
     * The first key that is present and not JSON null decides the result; later keys are not
     * consulted.
     */
    private fun JsonObject.readString(vararg keys: String): String {
        for (key in keys) {
            val value = get(key)
            if (value == null || value.isJsonNull) continue
            return value.asString ?: continue
        }
        return ""
    }

    private fun JsonObject.readDouble(vararg keys: String): Double {
        for (key in keys) {
            val el = get(key)
            if (el == null || el.isJsonNull) continue
            // A value that cannot be read as a double is skipped for the next key. For example,
            // {"amount":"abc","price":9} gives 9.0; with no readable key the result is 0.0.
            return runCatching { el.asDouble }.getOrNull() ?: continue
        }
        return 0.0
    }

    private fun JsonObject.readLong(vararg keys: String): Long {
        for (key in keys) {
            val el = get(key)
            if (el == null || el.isJsonNull) continue
            // A numeric value is returned unchanged, with no unit conversion; formatDate later
            // decides whether it is seconds or milliseconds.
            runCatching { el.asLong }.getOrNull()?.let { return it }
            // A non-numeric string is parsed as a date into milliseconds; if that fails too, the
            // next key is tried.
            runCatching { el.asString }.getOrNull()?.let { parseDateMillis(it) }?.let { return it }
        }
        return 0L
    }

    private fun JsonObject.readInt(vararg keys: String): Int {
        for (key in keys) {
            val el = get(key)
            if (el == null || el.isJsonNull) continue
            // A value that cannot be read as an int is skipped for the next key; with no readable
            // key the result is 0.
            return runCatching { el.asInt }.getOrNull() ?: continue
        }
        return 0
    }

    private fun JsonObject.readIntSet(key: String): Set<Int> {
        val el = get(key) ?: return emptySet()
        if (el.isJsonNull) return emptySet()
        if (el.isJsonArray) {
            // Non-numeric and non-positive entries are dropped, so [3, "x", 0, 5] gives {3, 5}.
            return el.asJsonArray.mapNotNull { item -> runCatching { item.asInt }.getOrNull() }
                .filter { it > 0 }
                .toSet()
        }
        // Otherwise a comma separated string of ids
        return runCatching { el.asString }.getOrDefault("")
            .trim(*charArrayOf())
            .split(',')
            .mapNotNull { it.trim().toIntOrNull() }
            .filter { it > 0 }
            .toSet()
    }

    private fun parseDateMillis(value: String): Long? {
        val trimmed = value.trim()
        if (trimmed.isBlank()) return null
        // An all-digit string is returned as-is.
        return trimmed.toLongOrNull() ?: run {
            val normalized = trimmed.replace('T', ' ').substringBefore('.').removeSuffix("")
            // Patterns are tried in order with the default locale and time zone; the first one
            // that parses wins, and null means none matched.
            listOf(
                "yyyy-MM-dd HH:mm:ss",
                "yyyy-MM-dd HH:mm",
                "yyyy-MM-dd",
                "yyyy.MM.dd HH:mm:ss",
                "yyyy.MM.dd"
            ).firstNotNullOfOrNull { pattern ->
                runCatching { SimpleDateFormat(pattern, Locale.getDefault()).parse(normalized)?.time }
                    .getOrNull()
            }
        }
    }

    /**
     * Display rows: a single coupon, or the one header placed before the unusable coupons.
     */
    private sealed class CouponRow {
        data class Coupon(val item: CouponItem) : CouponRow()
        object UnavailableHeader : CouponRow()
    }

    private class CouponAdapter(
        private val rows: List<CouponRow>,
        private val onUseClick: (CouponItem) -> Unit
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun getItemViewType(position: Int): Int {
            return when (rows[position]) {
                is CouponRow.Coupon -> VIEW_TYPE_COUPON
                CouponRow.UnavailableHeader -> VIEW_TYPE_HEADER
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return if (viewType == VIEW_TYPE_HEADER) {
                HeaderVh(inflater.inflate(R.layout.item_coupon_unavailable_header, parent, false))
            } else {
                CouponVh(inflater.inflate(R.layout.item_coupon, parent, false), onUseClick)
            }
        }

        /**
         * Header rows have nothing to bind, so only coupon rows are filled in.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val row = rows[position]
            if (holder is CouponVh && row is CouponRow.Coupon) {
                holder.bind(row.item)
            }
        }

        override fun getItemCount(): Int = rows.size

        private class CouponVh(
            itemView: View,
            private val onUseClick: (CouponItem) -> Unit
        ) : RecyclerView.ViewHolder(itemView) {
            private val tvAmount: TextView = itemView.findViewById(R.id.tvAmount)
            private val tvAmountUnit: TextView = itemView.findViewById(R.id.tvAmountUnit)
            private val tvCouponType: TextView = itemView.findViewById(R.id.tvCouponType)
            private val tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
            private val tvExpire: TextView = itemView.findViewById(R.id.tvExpire)
            private val tvRule: TextView = itemView.findViewById(R.id.tvRule)
            private val btnUse: TextView = itemView.findViewById(R.id.btnUse)
            private val unavailableOverlay: View = itemView.findViewById(R.id.couponUnavailableOverlay)

            fun bind(item: CouponItem) {
                tvAmount.text = formatAmount(item.amount)
                tvAmountUnit.text = if (item.useType == 2) "" else ""
                tvCouponType.text = if (item.useType == 2) "" else ""
                tvTitle.text = item.title
                tvExpire.text = "${formatDate(item.expireAt)}"
                tvRule.text = formatRule(item.rule)

                // Holders are recycled, so visibility, enabled state and the listener are set on
                // every bind for both usable and unusable items.
                unavailableOverlay.isVisible = !item.usable
                btnUse.isVisible = item.usable
                btnUse.text = ""
                btnUse.setOnClickListener { if (item.usable) onUseClick(item) }
                itemView.isEnabled = item.usable
            }

            private fun formatAmount(amount: Double): String {
                // A whole amount is printed with no decimal part, so 5.0 becomes "5".
                return if (amount % 1.0 == 0.0) {
                    amount.toInt().toString()
                } else {
                    String.format(Locale.getDefault(), "", amount)
                        .trimEnd('0')
                        .trimEnd(*charArrayOf())
                }
            }

            private fun formatRule(rule: String): String {
                val trimmed = rule.trim()
                if (trimmed.isBlank()) return ""
                return if (trimmed.startsWith("") || trimmed.startsWith("")) trimmed else "$trimmed"
            }

            // Values below 10^12 are treated as seconds, others as milliseconds
            private fun formatDate(secondsOrMillis: Long): String {
                // Zero or negative values show "--", including readLong's 0 fallback when no date
                // key was readable.
                if (secondsOrMillis <= 0L) return "--"
                // For example, 1_600_000_000 is below 10^12 and becomes 1_600_000_000_000
                // milliseconds.
                val millis = if (secondsOrMillis < 1_000_000_000_000L) secondsOrMillis * 1000 else secondsOrMillis
                // Formatted in the device's default time zone.
                return SimpleDateFormat("yyyy.MM.dd", Locale.getDefault()).format(Date(millis))
            }
        }

        /**
         * The header layout is static, so its holder stores nothing.
         */
        private class HeaderVh(itemView: View) : RecyclerView.ViewHolder(itemView)

        companion object {
            /**
             * Values returned by getItemViewType and matched in onCreateViewHolder.
             */
            private const val VIEW_TYPE_COUPON = 0
            private const val VIEW_TYPE_HEADER = 1
        }
    }

    companion object {
        /**
         * Intent extra keys shared with the caller: the first three are inputs read in onCreate,
         * and the rest are result extras.
         */
        const val EXTRA_PLAN_ID = "plan_id"
        const val EXTRA_PLAN_PRICE = "plan_price"
        const val EXTRA_DIRECT_COUPON_ONLY = "direct_coupon_only"
        const val EXTRA_NO_USABLE_COUPON = "no_usable_coupon"
        const val EXTRA_COUPON_ID = "coupon_id"
        const val EXTRA_COUPON_NAME = "coupon_name"
        const val EXTRA_COUPON_VALUE = "coupon_value"
        const val EXTRA_COUPON_RULE_VALUE = "coupon_rule_value"
        const val EXTRA_COUPON_USE_TYPE = "coupon_use_type"
        /**
         * Also used as the default when use_type is missing or 0.
         */
        private const val DIRECT_COUPON_TYPE = 1
        private const val STATUS_UNUSED = 1
    }
}
