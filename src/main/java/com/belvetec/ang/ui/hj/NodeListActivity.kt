/*
 * Lists the servers, showing the cached list first and replacing it with the network response when
 * that succeeds. Tapping a node either just records it as the selected node and closes the screen,
 * or, when a different node is picked while the VPN service runs, switches the live connection. A
 * switch fetches an encrypted payload, decrypts it off the main thread and saves it as the
 * selected profile under a token check. It then records the node and messages the service. items
 * is shared by showNodes and the adapter, and selectJob keeps switches from overlapping.
 */
package com.belvetec.ang.ui.hj

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belvetec.ang.BuildConfig
import com.belvetec.ang.R
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.V2RayServiceManager
import com.belvetec.ang.network.ApiService
import com.belvetec.ang.network.ApiStorage
import com.belvetec.ang.ui.UiSystemBars
import com.belvetec.ang.ui.fragments.AES
import com.belvetec.ang.ui.fragments.HomeFragment
import com.belvetec.ang.util.MessageUtil
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * id is required; the other fields are taken from the JSON as they come and may be absent. free ==
 * 1 marks a free node.
 */
data class NodeItem(val id: Int, val name: String, val flagUrl: String?, val delay: Int?, val free: Int?)

/**
 * The node list (node_list, cached). The chosen node becomes the home tab's node; with the VPN up
 * the connection switches to it.
 */
class NodeListActivity : AppCompatActivity() {
    /** The connect_node payload, as on the home tab. */
    data class ConnectNodeData(
        val nodeType: String?,
        val password: String?,
        val ip: String?,
        val port: Int?,
        val sni: String?,
        val publicKey: String?,
        val shortId: String?,
        val fingerprint: String?,
        val security: String?,
        val flow: String?,
        val encryption: String?,
        val isEnableIpv6: Boolean?,
        val isVerifyCert: Boolean?,
        val shareLink: String?
    )

    /**
     * items is replaced in place by showNodes and read by position in the adapter.
     */
    private val items = mutableListOf<NodeItem>()
    private val adapter = NodeAdapter()
    /**
     * selectJob holds the switch in progress, so a second tap cannot start another one.
     */
    private var selectJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UiSystemBars.applyNodeListStyle(window)
        setContentView(R.layout.activity_node_list)
        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<RecyclerView>(R.id.rvNodes).also {
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = adapter
        }
        // The cached list fills the screen while the request runs; if the cache does not parse,
        // the list stays empty.
        showNodes(ApiStorage.getNodeListCache())
        lifecycleScope.launch {
            val response = ApiService.nodeList()
            // A good response refreshes both the cache and the list. A failure shows a toast only
            // when nothing came from the cache.
            if (response.code == 200 && response.data != null) {
                ApiStorage.setNodeListCache(response.data.toString())
                showNodes(response.data.toString())
            } else if (items.isEmpty()) {
                Toast.makeText(this@NodeListActivity, response.msg ?: "获取节点失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun showNodes(raw: String?) {
        // A parse failure returns before items is touched, so the current list stays.
        val json = runCatching { JsonParser.parseString(raw.orEmpty()) }.getOrNull() ?: return
        // The list may be a top-level array or the "list" array of an object; any other shape
        // returns without clearing.
        val list = if (json.isJsonArray) json.asJsonArray else json.takeIf { it.isJsonObject }?.asJsonObject?.getAsJsonArray("list") ?: return
        items.clear()
        // Entries that are not objects are skipped.
        list.filter { it.isJsonObject }.map { it.asJsonObject }.forEach { node ->
            fun value(name: String): JsonElement? = node.get(name)?.takeIf { !it.isJsonNull }
            // Nodes without an id are skipped.
            val id = value("id")?.asInt ?: return@forEach
            items += NodeItem(id, value("name")?.asString.orEmpty(), value("flag_url")?.asString, value("delay")?.asInt, value("free")?.asInt)
        }
        // The whole list was rebuilt, so every row is rebound.
        adapter.notifyDataSetChanged()
    }

    private fun selectNode(item: NodeItem) {
        // A tap while a switch is running is ignored.
        if (selectJob?.isActive == true) return
        // A switch is needed only for a different node while the service runs or is live. Tapping
        // the current node, or any node while disconnected, just stores the node and closes.
        val switching = item.id != ApiStorage.nodeId &&
            (V2RayServiceManager.isRunning() || V2RayServiceManager.hasLiveService(this))
        if (!switching) {
            storeNode(item)
            finish()
            return
        }
        selectJob = lifecycleScope.launch {
            // A null result covers every failure; the screen closes whether or not the switch
            // worked.
            if (switchConnection(item) == null) {
                Toast.makeText(this@NodeListActivity, "切换节点失败，请重新连接", Toast.LENGTH_SHORT).show()
            }
            finish()
        }
    }

    /** Fetches the node's config, saves it as the selected server and restarts the running service on it. */
    private suspend fun switchConnection(item: NodeItem): String? {
        // The token is read before the network call, so connectAndSwitchGuid can see whether the
        // account changed meanwhile.
        val token = ApiStorage.token
        // A home_routing_tab value of 1 requests global routing; any other value requests smart.
        val routeMode = if (MmkvManager.decodeSettingsInt("home_routing_tab", 0) == 1) "global" else "smart"
        val response = ApiService.connectNode(mapOf("id" to item.id, "route_mode" to routeMode))
        // The payload must be a string in the "data" field of the response's data object.
        val payload = response.data?.takeIf { it.isJsonObject }?.asJsonObject?.get("data")
            ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString
        // A non-200 code or a blank payload returns null with nothing stored.
        if (response.code != 200 || payload.isNullOrBlank()) return null
        // Decrypting and parsing run on the Default dispatcher. A failed decrypt or parse returns
        // null, and so does a token change.
        val guid = withContext(Dispatchers.Default) {
            val data = runCatching {
                Gson().fromJson(AES.decrypt(encodedData = payload, keyString = BuildConfig.AES_KEY), ConnectNodeData::class.java)
            }.getOrNull() ?: return@withContext null
            connectAndSwitchGuid(token, item, data)
        } ?: return null
        // The node is stored only once the switch has its profile, so a refused switch leaves the
        // connected node shown.
        storeNode(item)
        // The service message is sent only after both the profile and the node have been stored.
        MessageUtil.sendMsg2Service(this, 5, "")
        return guid
    }

    /**
     * storeNode writes all five node fields to ApiStorage, and the list highlights the row whose
     * id matches nodeId.
     */
    private fun storeNode(item: NodeItem) {
        ApiStorage.nodeId = item.id
        ApiStorage.nodeName = item.name
        ApiStorage.nodeFlagUrl = item.flagUrl
        ApiStorage.nodeDelay = item.delay
        ApiStorage.nodeFree = item.free
    }

    /** Saves the node as the home tab does: one profile per type, selected. */
    fun upsertSingleNode(remarks: String, data: ConnectNodeData): String? =
        HomeFragment().upsertSingleNode(remarks, Gson().fromJson(Gson().toJson(data), HomeFragment.ConnectNodeData::class.java))

    /**
     * The adapter reads the activity's items directly, so it follows each rebuild after
     * notifyDataSetChanged.
     */
    private inner class NodeAdapter : RecyclerView.Adapter<NodeAdapter.Holder>() {
        inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val name: TextView = view.findViewById(R.id.tvNodeName)
            val delay: TextView = view.findViewById(R.id.tvNodeDelay)
            val free: TextView = view.findViewById(R.id.tvNodeFree)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_node, parent, false))

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val item = items[position]
            holder.name.text = item.name
            // The row matching ApiStorage.nodeId is drawn in the accent colour.
            holder.name.setTextColor(if (item.id == ApiStorage.nodeId) Color.parseColor("#008D70") else Color.parseColor("#222222"))
            // A delay of 85 shows "85ms"; a missing delay shows nothing.
            holder.delay.text = item.delay?.let { "${it}ms" }.orEmpty()
            // Only free == 1 shows the free label; any other value, including none, shows VIP.
            holder.free.text = if (item.free == 1) "免费" else "VIP"
            // The click listener is reset on every bind, so it always carries the row's current
            // item.
            holder.itemView.setOnClickListener { selectNode(item) }
        }
    }
}

/** Upserts the node only while the given account token is still the current one. */
private suspend fun NodeListActivity.connectAndSwitchGuid(
    accountToken: String?,
    item: NodeItem,
    data: NodeListActivity.ConnectNodeData
) = synchronized(ApiStorage) {
    // A token change since the caller read it means another account is active, so no node is
    // written.
    if (ApiStorage.getToken() != accountToken) return@synchronized null
    // The upsert runs inside the lock on ApiStorage, so other code that locks the same object
    // cannot change the token between the check and the write. The result is the profile's guid,
    // or null.
    upsertSingleNode(item.name, data)
}
