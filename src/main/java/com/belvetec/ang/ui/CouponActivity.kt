/*
 * Pages through the user's coupons, redeems a typed code and hands a chosen coupon to the buy tab
 * of HomeActivity. The list is fetched PAGE_SIZE rows at a time: onCreate loads page 1, and
 * scrolling near the end raises pageNo and loads the next page, appending to items, which the
 * adapter shares. isLoading prevents overlapping requests and loadingCompleted stops paging after
 * a short page; a successful redemption resets both and reloads from page 1. Parsing turns every
 * missing or null number into 0 and every missing text into an empty string.
 */
package com.belvetec.ang.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belvetec.ang.R
import com.belvetec.ang.network.ApiService
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 我的优惠券：分页列出 coupon_list，兑换码兑换（code_coupon），"去使用"打开首页的购买页。 */
class CouponActivity : AppCompatActivity() {
    private lateinit var contentRoot: View
    /**
     * The layout's own top padding, to which each inset pass adds the status bar height.
     */
    private var basePaddingTop = 0
    private lateinit var etCode: EditText
    private lateinit var btnSubmit: View
    private lateinit var listView: RecyclerView
    private lateinit var emptyText: View

    private val items = mutableListOf<CouponItem>()
    /**
     * The adapter holds this same list and calls useCoupon when a row's button is tapped.
     */
    private val adapter = CouponAdapter(items) { useCoupon(it) }
    /**
     * A 1-based page number, sent as "page".
     */
    private var pageNo = 1
    /**
     * True from the start of a fetch until its result has been shown.
     */
    private var isLoading = false
    /**
     * Set once a page comes back shorter than PAGE_SIZE; reloadCouponList clears it again.
     */
    private var loadingCompleted = false
    private var activeToast: Toast? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UiSystemBars.applyNodeListStyle(window)
        setContentView(R.layout.activity_coupon)

        contentRoot = findViewById(R.id.couponContent)
        basePaddingTop = contentRoot.paddingTop
        etCode = findViewById(R.id.etCode)
        btnSubmit = findViewById(R.id.btnSubmit)
        listView = findViewById(R.id.couponList)
        emptyText = findViewById(R.id.emptyText)
        applyWindowInsets()
        setupList()

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        btnSubmit.setOnClickListener { submitCode() }
        fetchCouponList()
    }

    private fun applyWindowInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(contentRoot) { v, insets ->
            val statusTop = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            v.setPadding(v.paddingStart, basePaddingTop + statusTop, v.paddingEnd, v.paddingBottom)
            insets
        }
        contentRoot.requestApplyInsets()
    }

    private fun setupList() {
        listView.layoutManager = LinearLayoutManager(this)
        listView.adapter = adapter
        listView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls count, and nothing is fetched while a page is loading or
                // after the last page.
                if (dy <= 0 || isLoading || loadingCompleted) return
                val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
                // Loads when the last visible row is within 3 of the end: with 20 rows, reaching
                // row 17 asks for page 2.
                if (layoutManager.findLastVisibleItemPosition() >= layoutManager.itemCount - 3) {
                    pageNo += 1
                    fetchCouponList()
                }
            }
        })
    }

    private fun fetchCouponList() {
        // Also guards the calls from onCreate and reloadCouponList, not only those from scrolling.
        if (isLoading || loadingCompleted) return
        isLoading = true
        lifecycleScope.launch {
            val response = withContext(Dispatchers.IO) {
                ApiService.couponList(mapOf("page" to pageNo, "page_size" to PAGE_SIZE))
            }
            if (response.code == 200) {
                // The rows sit in data.list; any other shape counts as an empty page, which ends
                // paging.
                val listArray = response.data?.takeIf { it.isJsonObject }?.asJsonObject
                    ?.get("list")?.takeIf { it.isJsonArray }?.asJsonArray
                // Elements that aren't objects are skipped.
                val newItems = listArray?.mapNotNull { element ->
                    element.takeIf { it.isJsonObject }?.asJsonObject?.let(::parseCoupon)
                }.orEmpty()
                if (newItems.isNotEmpty()) {
                    // Appends after the current rows: with 20 shown and 5 new, rows 20 to 24 are
                    // inserted, and since 5 is less than 20, paging ends.
                    val start = items.size
                    items.addAll(newItems)
                    adapter.notifyItemRangeInserted(start, newItems.size)
                }
                // A short page, including an empty one, is the last page.
                if (newItems.size < PAGE_SIZE) {
                    loadingCompleted = true
                }
            }
            // Runs for any response code; a failed page adds nothing and leaves loadingCompleted
            // as it was.
            updateEmptyState()
            isLoading = false
        }
    }

    /**
     * The count is taken before clearing so the removal notice covers every old row.
     */
    private fun reloadCouponList() {
        val count = items.size
        items.clear()
        adapter.notifyItemRangeRemoved(0, count)
        // Starts again at page 1 with paging reopened, before the fetch.
        pageNo = 1
        loadingCompleted = false
        fetchCouponList()
    }

    private fun submitCode() {
        val code = etCode.text?.toString()?.trim().orEmpty()
        if (code.isEmpty()) {
            showToast("请输入兑换码")
            return
        }
        // The button stays disabled for the whole request, so the same code can't be sent twice at
        // once.
        btnSubmit.isEnabled = false
        lifecycleScope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    ApiService.codeCoupon(mapOf("code" to code))
                }
                if (response.code == 200) {
                    // On success the field is cleared and the list is reloaded from page 1.
                    etCode.setText("")
                    showToast(response.msg ?: "兑换成功")
                    reloadCouponList()
                } else {
                    showToast(response.msg ?: "兑换失败")
                }
            } finally {
                // Re-enabled even when the request throws.
                btnSubmit.isEnabled = true
            }
        }
    }

    /** Opens the buy tab with this coupon chosen; a coupon bound to plans also picks its first plan. */
    private fun useCoupon(item: CouponItem) {
        val intent = Intent(this, HomeActivity::class.java).apply {
            putExtra(HomeActivity.EXTRA_TARGET_TAB, "buy")
            // With an empty planIds no plan extra is sent.
            item.planIds.firstOrNull()?.let { putExtra(HomeActivity.EXTRA_BUY_PLAN_ID, it) }
            putExtra(HomeActivity.EXTRA_BUY_COUPON_ID, item.id)
            putExtra(HomeActivity.EXTRA_BUY_COUPON_VALUE, item.amount)
            putExtra(HomeActivity.EXTRA_BUY_COUPON_NAME, item.title)
            putExtra(HomeActivity.EXTRA_BUY_COUPON_USE_TYPE, item.useType)
            putExtra(HomeActivity.EXTRA_BUY_COUPON_RULE_VALUE, item.ruleValue)
            // CLEAR_TOP with SINGLE_TOP returns to an existing HomeActivity rather than stacking
            // another, and this screen then finishes.
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        startActivity(intent)
        finish()
    }

    private fun parseCoupon(obj: JsonObject): CouponItem {
        // num reads any field as a Double, giving 0.0 when it is missing or JSON null; id and the
        // expiry time are cut to whole numbers, e.g. 17.0 gives id 17.
        fun num(key: String) = obj.get(key)?.takeUnless { it.isJsonNull }?.asDouble ?: 0.0
        // A plan_ids that isn't an array gives no plans; each element is read as an Int.
        val planIds = obj.get("plan_ids")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asInt }.orEmpty()
        return CouponItem(
            id = num("id").toInt(),
            title = obj.get("name")?.takeUnless { it.isJsonNull }?.asString.orEmpty(),
            amount = num("amount"),
            // use_type 0 is read as 1 (money off), as CouponSelectActivity does.
            useType = num("use_type").toInt().let { if (it == 0) 1 else it },
            ruleValue = num("rule_value"),
            planIds = planIds,
            expireAt = num("expired_at").toLong(),
            rule = obj.get("rule_content")?.takeUnless { it.isJsonNull }?.asString.orEmpty()
        )
    }

    /**
     * Shows the empty text in place of the list when there are no rows.
     */
    private fun updateEmptyState() {
        val isEmpty = items.isEmpty()
        emptyText.isVisible = isEmpty
        listView.isVisible = !isEmpty
    }

    /**
     * Cancels the previous toast so that a new message replaces it at once.
     */
    private fun showToast(message: String) {
        activeToast?.cancel()
        activeToast = Toast.makeText(this, message, Toast.LENGTH_SHORT).also { it.show() }
    }

    /**
     * One parsed coupon; expireAt is in seconds, and 0 or less shows fixed text instead of a date.
     */
    private data class CouponItem(
        val id: Int,
        val title: String,
        val amount: Double,
        val useType: Int,
        val ruleValue: Double,
        val planIds: List<Int>,
        val expireAt: Long,
        val rule: String
    )

    /**
     * The list is the activity's own and is read on every bind; onUse receives the row's item.
     */
    private class CouponAdapter(
        private val items: List<CouponItem>,
        private val onUse: (CouponItem) -> Unit
    ) : RecyclerView.Adapter<CouponAdapter.Vh>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Vh {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_coupon, parent, false)
            return Vh(view)
        }

        override fun onBindViewHolder(holder: Vh, position: Int) {
            val item = items[position]
            // Whole amounts drop the decimal part: 5.0 shows "5", 8.5 shows "8.5".
            holder.tvAmount.text = if (item.amount % 1.0 == 0.0) item.amount.toInt().toString() else item.amount.toString()
            // use_type 2 is a discount in 折, any other value money off in 元.
            holder.tvAmountUnit.text = if (item.useType == 2) "折" else "元"
            holder.tvCouponType.text = if (item.useType == 2) "折扣券" else "优惠券"
            holder.tvTitle.text = item.title
            // The seconds are multiplied by 1000 for Date and shown as year.month.day.
            holder.tvExpire.text = if (item.expireAt > 0L) {
                "有效期至：" + SimpleDateFormat("yyyy.MM.dd", Locale.getDefault()).format(Date(item.expireAt * 1000))
            } else {
                "长期有效"
            }
            holder.tvRule.text = item.rule
            holder.btnUse.text = "去使用"
            // Set on every bind so that a recycled row acts on its current coupon.
            holder.btnUse.setOnClickListener { onUse(item) }
            // Hidden on every bind; this screen never shows the overlay.
            holder.unavailableOverlay.isVisible = false
        }

        override fun getItemCount(): Int = items.size

        class Vh(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvAmount: TextView = itemView.findViewById(R.id.tvAmount)
            val tvAmountUnit: TextView = itemView.findViewById(R.id.tvAmountUnit)
            val tvCouponType: TextView = itemView.findViewById(R.id.tvCouponType)
            val tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
            val tvExpire: TextView = itemView.findViewById(R.id.tvExpire)
            val tvRule: TextView = itemView.findViewById(R.id.tvRule)
            val btnUse: TextView = itemView.findViewById(R.id.btnUse)
            val unavailableOverlay: View = itemView.findViewById(R.id.couponUnavailableOverlay)
        }
    }

    companion object {
        /**
         * Rows requested per page, and also the size below which a page counts as the last one.
         */
        private const val PAGE_SIZE = 20
    }
}
