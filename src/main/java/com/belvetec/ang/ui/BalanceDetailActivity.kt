/*
 * Loads the balance and its records once when the screen opens, on the IO dispatcher, and shows
 * them in a list. The activity owns the record list and the adapter reads that same list, so each
 * load replaces its contents in place and then notifies the adapter. Missing or null fields fall
 * back to 0, empty text or "-", and an empty result shows the empty text instead of the list.
 */
package com.belvetec.ang.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 余额明细：balance_list 给出的当前余额与收支记录。 */
class BalanceDetailActivity : AppCompatActivity() {
    private lateinit var contentRoot: View
    /**
     * The layout's starting top padding; each inset pass sets the top padding to this plus the
     * status bar height, so the padding doesn't grow when insets are applied again.
     */
    private var basePaddingTop = 0
    private lateinit var tvBalance: TextView
    private lateinit var listView: RecyclerView
    private lateinit var emptyText: View

    private val items = mutableListOf<BalanceItem>()
    /**
     * Built on items itself, so changes to items reach the list once the adapter is notified.
     */
    private val adapter = BalanceAdapter(items)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UiSystemBars.applyNodeListStyle(window)
        setContentView(R.layout.activity_balance_detail)

        contentRoot = findViewById(R.id.balanceContent)
        basePaddingTop = contentRoot.paddingTop
        tvBalance = findViewById(R.id.tvBalance)
        listView = findViewById(R.id.balanceList)
        emptyText = findViewById(R.id.emptyText)
        ViewCompat.setOnApplyWindowInsetsListener(contentRoot) { v, insets ->
            val statusTop = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            v.setPadding(v.paddingStart, basePaddingTop + statusTop, v.paddingEnd, v.paddingBottom)
            insets
        }
        contentRoot.requestApplyInsets()
        listView.layoutManager = LinearLayoutManager(this)
        listView.adapter = adapter

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        fetchBalanceList()
    }

    private fun fetchBalanceList() {
        lifecycleScope.launch {
            val response = withContext(Dispatchers.IO) { ApiService.balanceList(emptyMap()) }
            if (response.code == 200) {
                // A data value that isn't an object leaves both the balance and the records at
                // their defaults.
                val dataObj = response.data?.takeIf { it.isJsonObject }?.asJsonObject
                val balance = dataObj?.get("balance")?.takeUnless { it.isJsonNull }?.asDouble ?: 0.0
                // Two decimals in the device locale, e.g. 12.3 shows as "12.30".
                tvBalance.text = String.format(Locale.getDefault(), "%.2f", balance)
                // Elements that aren't objects are dropped, and a missing "list" gives no records.
                val newItems = dataObj?.get("list")?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull { element ->
                    val obj = element.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
                    BalanceItem(
                        remark = obj.get("remark")?.takeUnless { it.isJsonNull }?.asString.orEmpty(),
                        amount = obj.get("amount")?.takeUnless { it.isJsonNull }?.asDouble ?: 0.0,
                        createdAt = obj.get("created_at")?.takeUnless { it.isJsonNull }?.asLong ?: 0L
                    )
                }.orEmpty()
                items.clear()
                items.addAll(newItems)
                // The whole list was replaced, so the adapter is told to redraw every row.
                adapter.notifyDataSetChanged()
            } else {
                // On failure the records already shown stay as they are.
                Toast.makeText(this@BalanceDetailActivity, response.msg ?: "获取余额明细失败", Toast.LENGTH_SHORT).show()
            }
            // Runs on both paths, so a failed first load shows the empty text.
            emptyText.isVisible = items.isEmpty()
            listView.isVisible = items.isNotEmpty()
        }
    }

    private data class BalanceItem(val remark: String, val amount: Double, val createdAt: Long)

    private class BalanceAdapter(private val items: List<BalanceItem>) : RecyclerView.Adapter<BalanceAdapter.Vh>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Vh {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_balance_record, parent, false)
            return Vh(view)
        }

        /**
         * Worked amounts: 12.5 shows "+12.50", -3.0 shows "-3.00", and 0.0 shows "0.00", because
         * only a positive amount gets the plus.
         */
        override fun onBindViewHolder(holder: Vh, position: Int) {
            val item = items[position]
            holder.tvRemark.text = item.remark
            holder.tvTime.text = if (item.createdAt > 0L) {
                // created_at is in seconds and is multiplied by 1000 for Date; 0 or less shows
                // "-".
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(item.createdAt * 1000))
            } else {
                "-"
            }
            // Income shows with a plus sign, spending with the minus it already has.
            holder.tvAmount.text = String.format(Locale.getDefault(), if (item.amount > 0) "+%.2f" else "%.2f", item.amount)
        }

        override fun getItemCount(): Int = items.size

        class Vh(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvRemark: TextView = itemView.findViewById(R.id.tvRemark)
            val tvTime: TextView = itemView.findViewById(R.id.tvTime)
            val tvAmount: TextView = itemView.findViewById(R.id.tvAmount)
        }
    }
}
