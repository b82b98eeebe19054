/*
 * Shows the user's orders as a paged list. fetchOrderList requests page pageNo from
 * ApiService.orderList on the IO dispatcher, maps the JSON list into OrderItem values and appends
 * them to items. It then tells the adapter which range was inserted. A scroll listener raises
 * pageNo and fetches again when the user scrolls down near the end. isLoading blocks overlapping
 * requests, and loadingCompleted stops paging after a short page. The adapter reads the same items
 * list, which is only ever appended to.
 */
package com.belvetec.ang.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belvetec.ang.R
import com.belvetec.ang.network.ApiService
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 我的订单：order_list，每页 10 条，滚动到底部附近时加载下一页。 */
class OrderListActivity : AppCompatActivity() {
    private lateinit var contentRoot: View
    /**
     * Layout top padding; the inset listener adds the status bar height to it on every pass.
     */
    private var basePaddingTop = 0
    private lateinit var listView: RecyclerView
    private lateinit var emptyText: View

    /**
     * The same list object the adapter reads. Because rows are only appended,
     * notifyItemRangeInserted keeps the adapter in step.
     */
    private val items = mutableListOf<OrderItem>()
    private val adapter = OrderAdapter(items)
    /**
     * One-based page sent as "page"; it is raised just before each follow-up fetch.
     */
    private var pageNo = 1
    /**
     * True from the start of a request until its response has been handled.
     */
    private var isLoading = false
    /**
     * Set once a page returns fewer than PAGE_SIZE rows; after that no further page is requested.
     */
    private var loadingCompleted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UiSystemBars.applyNodeListStyle(window)
        setContentView(R.layout.activity_order_list)

        contentRoot = findViewById(R.id.orderContent)
        basePaddingTop = contentRoot.paddingTop
        listView = findViewById(R.id.orderList)
        emptyText = findViewById(R.id.emptyText)
        ViewCompat.setOnApplyWindowInsetsListener(contentRoot) { v, insets ->
            val statusTop = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            v.setPadding(v.paddingStart, basePaddingTop + statusTop, v.paddingEnd, v.paddingBottom)
            insets
        }
        contentRoot.requestApplyInsets()
        listView.layoutManager = LinearLayoutManager(this)
        listView.adapter = adapter
        listView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls count, so a layout pass that reports a dy of 0 does not
                // start a load.
                if (dy <= 0 || isLoading || loadingCompleted) return
                val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
                // Loads when the last visible row is among the final three: with 10 rows loaded,
                // showing index 7 or later (7 >= 10 - 3) asks for the next page.
                if (layoutManager.findLastVisibleItemPosition() >= layoutManager.itemCount - 3) {
                    pageNo += 1
                    fetchOrderList()
                }
            }
        })

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        fetchOrderList()
    }

    private fun fetchOrderList() {
        // Repeats the listener's check because onCreate calls this directly too.
        if (isLoading || loadingCompleted) return
        isLoading = true
        lifecycleScope.launch {
            val response = withContext(Dispatchers.IO) {
                ApiService.orderList(mapOf("page" to pageNo, "page_size" to PAGE_SIZE))
            }
            if (response.code == 200) {
                // data must be an object whose "list" is an array; any other shape yields no rows.
                val listArray = response.data?.takeIf { it.isJsonObject }?.asJsonObject
                    ?.get("list")?.takeIf { it.isJsonArray }?.asJsonArray
                // Non-object entries are dropped. Missing or JSON-null fields fall back to empty
                // text or zero.
                val newItems = listArray?.mapNotNull { element ->
                    val obj = element.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
                    OrderItem(
                        orderNo = obj.get("order_no")?.takeUnless { it.isJsonNull }?.asString.orEmpty(),
                        name = obj.get("name")?.takeUnless { it.isJsonNull }?.asString.orEmpty(),
                        amount = obj.get("amount")?.takeUnless { it.isJsonNull }?.asDouble ?: 0.0,
                        status = obj.get("status")?.takeUnless { it.isJsonNull }?.asInt ?: 0,
                        createdAt = obj.get("created_at")?.takeUnless { it.isJsonNull }?.asLong ?: 0L
                    )
                }.orEmpty()
                if (newItems.isNotEmpty()) {
                    // The insert starts at the old size: 10 rows plus 10 new ones notify positions
                    // 10 through 19.
                    val start = items.size
                    items.addAll(newItems)
                    adapter.notifyItemRangeInserted(start, newItems.size)
                }
                // A short page, including an empty one, is the last page.
                if (newItems.size < PAGE_SIZE) {
                    loadingCompleted = true
                }
            }
            // Updated after every response, success or not, so an empty first page shows the empty
            // text instead of the list.
            emptyText.isVisible = items.isEmpty()
            listView.isVisible = items.isNotEmpty()
            isLoading = false
        }
    }

    /**
     * One order row. createdAt is in seconds, since the adapter multiplies it by 1000 for Date.
     */
    private data class OrderItem(
        val orderNo: String,
        val name: String,
        val amount: Double,
        val status: Int,
        val createdAt: Long
    )

    private class OrderAdapter(private val items: List<OrderItem>) : RecyclerView.Adapter<OrderAdapter.Vh>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Vh {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_order, parent, false)
            return Vh(view)
        }

        override fun onBindViewHolder(holder: Vh, position: Int) {
            val item = items[position]
            holder.tvName.text = item.name
            holder.tvOrderNo.text = "订单号：${item.orderNo}"
            // A createdAt of 0, which is also the fallback for a missing field, shows "-".
            holder.tvTime.text = if (item.createdAt > 0L) {
                // A new formatter is built per bind, in the device locale and default time zone.
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(item.createdAt * 1000))
            } else {
                "-"
            }
            // Always two decimals in the device locale: 12.5 shows as ¥12.50.
            holder.tvAmount.text = String.format(Locale.getDefault(), "¥%.2f", item.amount)
            // Statuses 0 and 1 have their own labels; every other value, negative ones included,
            // gets the third label.
            holder.tvStatus.text = when (item.status) {
                0 -> "待支付"
                1 -> "已支付"
                else -> "已关闭"
            }
        }

        override fun getItemCount(): Int = items.size

        class Vh(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvName: TextView = itemView.findViewById(R.id.tvName)
            val tvOrderNo: TextView = itemView.findViewById(R.id.tvOrderNo)
            val tvTime: TextView = itemView.findViewById(R.id.tvTime)
            val tvAmount: TextView = itemView.findViewById(R.id.tvAmount)
            val tvStatus: TextView = itemView.findViewById(R.id.tvStatus)
        }
    }

    companion object {
        /**
         * Sent as page_size, and also the short-page threshold in fetchOrderList.
         */
        private const val PAGE_SIZE = 10
    }
}
