/*
 * Shows the signed-in user's team as a paged list and offers buttons to copy an invite link or
 * open RecommendActivity. onResume starts the first fetch only while the list is empty, and the
 * scroll listener asks for each later page. fetchTeamList turns every response into TeamItem rows
 * and appends them to the items list, which TeamAdapter reads directly. The isLoading and
 * loadingCompleted flags keep at most one request running and stop paging once a page returns
 * fewer than ten rows.
 */
package com.belvetec.ang.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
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
import com.belvetec.ang.network.ApiStorage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TeamActivity : AppCompatActivity() {
    private lateinit var contentRoot: View
    /**
     * Layout top padding, read in bindViews before any inset arrives, so the inset listener always
     * adds the status-bar height to this fixed base instead of to padding it has already grown.
     */
    private var basePaddingTop = 0
    private lateinit var btnBack: View
    private lateinit var btnCopyInviteLink: View
    private lateinit var btnMoreInviteWays: View
    private lateinit var listView: RecyclerView
    private lateinit var emptyText: View

    private val items = mutableListOf<TeamItem>()
    /**
     * The adapter holds this same list instance, so every change to items must be followed by a
     * matching notify call.
     */
    private val adapter = TeamAdapter(items)
    /**
     * One-based page index; the scroll listener raises it before a fetch, and a failed fetch
     * lowers it again.
     */
    private var pageNo = 1
    private var isLoading = false
    private var loadingCompleted = false
    /**
     * Row count of the most recent page; the scroll listener pages on only while this is exactly
     * 10, meaning the last page was full.
     */
    private var lastFetchCount = 0
    private var activeToast: Toast? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UiSystemBars.applyNodeListStyle(window)
        setContentView(R.layout.activity_team)

        bindViews()
        applyWindowInsets()
        setupList()

        btnBack.setOnClickListener { finish() }
        btnCopyInviteLink.setOnClickListener { copyInviteLink() }
        btnMoreInviteWays.setOnClickListener {
            startActivity(Intent(this, RecommendActivity::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        // Fetching only while empty keeps a return from RecommendActivity from loading page 1
        // again and duplicating rows.
        if (items.isEmpty()) {
            fetchTeamList()
        }
    }

    private fun bindViews() {
        contentRoot = findViewById(R.id.teamContent)
        basePaddingTop = contentRoot.paddingTop
        btnBack = findViewById(R.id.btnBack)
        btnCopyInviteLink = findViewById(R.id.btnCopyInviteLink)
        btnMoreInviteWays = findViewById(R.id.btnMoreInviteWays)
        listView = findViewById(R.id.teamList)
        emptyText = findViewById(R.id.emptyText)
    }

    private fun applyWindowInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(contentRoot) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            // Example: a layout top padding of 16 px and a 24 px status bar give 40 px, and later
            // dispatches stay at 40 rather than growing.
            v.setPadding(v.paddingStart, basePaddingTop + systemBars.top, v.paddingEnd, v.paddingBottom)
            insets
        }
        // Asks for a fresh dispatch so the listener runs even if insets were delivered before it
        // was set.
        contentRoot.requestApplyInsets()
    }

    private fun setupList() {
        listView.layoutManager = LinearLayoutManager(this)
        listView.adapter = adapter
        listView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls can reach the end of the list, so other scrolls are
                // ignored.
                if (dy <= 0) return
                val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
                val total = layoutManager.itemCount
                val lastVisible = layoutManager.findLastVisibleItemPosition()
                if (isLoading || loadingCompleted) return
                // Example: with 10 rows (positions 0 to 9), page 2 is requested once position 7 is
                // visible, because 7 >= 10 - 3.
                if (lastVisible >= total - 3 && lastFetchCount == 10) {
                    pageNo += 1
                    fetchTeamList()
                }
            }
        })
    }

    private fun fetchTeamList() {
        if (isLoading || loadingCompleted) return
        isLoading = true
        // The network call runs on the IO dispatcher, while parsing and view updates resume on the
        // main thread; lifecycleScope cancels the work when the activity is destroyed.
        lifecycleScope.launch {
            val response = withContext(Dispatchers.IO) {
                requestTeamList(this@TeamActivity, pageNo = pageNo, pageSize = 10)
            }
            if (response.code == 200) {
                val dataObj = response.data?.asJsonObject
                // A missing or non-array "list" yields no rows, which the size check below treats
                // as the final page.
                val listArray = dataObj?.get("list")?.takeIf { it.isJsonArray }?.asJsonArray
                val newItems = listArray?.mapNotNull { element ->
                    val obj = element.asJsonObject
                    // Missing or JSON-null fields fall back to an empty email, time 0 (shown as
                    // "-") and level 0.
                    val email = obj.get("email")?.takeUnless { it.isJsonNull }?.asString ?: ""
                    val registerTime = obj.get("register_time")?.takeUnless { it.isJsonNull }?.asLong ?: 0L
                    val vipLevel = obj.get("vip_level")?.takeUnless { it.isJsonNull }?.asInt ?: 0
                    TeamItem(email, registerTime, vipLevel)
                }.orEmpty()

                if (newItems.isNotEmpty()) {
                    val start = items.size
                    items.addAll(newItems)
                    // Notifying only the inserted range leaves the rows already bound untouched.
                    adapter.notifyItemRangeInserted(start, newItems.size)
                }
                lastFetchCount = newItems.size
                // A short page, including an empty one, ends paging, so later scrolls and onResume
                // calls return at the guard in fetchTeamList.
                if (newItems.size < 10) {
                    loadingCompleted = true
                }
            } else if (pageNo > 1) {
                // The failed page is asked for again on the next scroll.
                pageNo -= 1
            }
            // Runs after failures too, so a failed first load shows emptyText instead of a blank
            // list.
            updateEmptyState()
            // Cleared only after all state is updated, so a scroll event cannot start a second
            // request partway through.
            isLoading = false
        }
    }

    private fun updateEmptyState() {
        val isEmpty = items.isEmpty()
        emptyText.isVisible = isEmpty
        listView.isVisible = !isEmpty
    }

    private fun copyInviteLink() {
        val code = ApiStorage.getUserInviteCode().orEmpty().trim()
        val base = ApiStorage.getInviteUrl().orEmpty().trim()
        if (code.isBlank() || base.isBlank()) {
            showToast("推广链接暂未生成，请稍后重试")
            return
        }
        // The link is the stored base and code joined as they are, so any separator must already
        // be part of the base.
        val url = base + code
        val clipboard = getSystemService(ClipboardManager::class.java)
        clipboard?.setPrimaryClip(ClipData.newPlainText("invite_url", url))
        showToast("推广链接已复制")
    }

    private fun showToast(message: String) {
        // Cancelling the previous toast lets a new message replace it at once instead of waiting
        // in the queue.
        activeToast?.cancel()
        val toast = Toast.makeText(this, message, Toast.LENGTH_SHORT)
        toast.show()
        activeToast = toast
    }

    private data class TeamItem(
        val email: String,
        val registerTime: Long,
        val vipLevel: Int
    )

    private class TeamAdapter(
        private val items: List<TeamItem>
    ) : RecyclerView.Adapter<TeamAdapter.Vh>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Vh {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_team_member, parent, false)
            return Vh(view)
        }

        override fun onBindViewHolder(holder: Vh, position: Int) {
            // The last row hides its divider, so the list has no trailing line under the final
            // member.
            holder.bind(items[position], position == items.lastIndex)
        }

        override fun getItemCount(): Int = items.size

        class Vh(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val tvEmail = itemView.findViewById<TextView>(R.id.tvEmail)
            private val tvRegisterTime = itemView.findViewById<TextView>(R.id.tvRegisterTime)
            private val ivVip = itemView.findViewById<ImageView>(R.id.ivVip)
            private val divider = itemView.findViewById<View>(R.id.itemDivider)

            fun bind(item: TeamItem, isLast: Boolean) {
                tvEmail.text = item.email
                tvRegisterTime.text = "注册时间：${formatTimestamp(item.registerTime)}"
                ivVip.setImageResource(R.drawable.order_record_icon)
                divider.isVisible = !isLast
            }

            /**
             * Takes seconds since the epoch and multiplies by 1000 for Date; zero or negative
             * values show "-", and formatting uses the device locale and default time zone.
             */
            private fun formatTimestamp(seconds: Long): String {
                if (seconds <= 0L) return "-"
                val date = Date(seconds * 1000)
                return SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(date)
            }
        }
    }
}
