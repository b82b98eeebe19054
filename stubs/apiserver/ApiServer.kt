// Stand-in for the operator's API server: a small in-memory HTTP server on 127.0.0.1 that the app's config source and API calls reach.
package apiserver

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64

/**
 * Core of the API stand-in. Start it, then point the app at it with the setting `ang.config.url`:
 *
 *     val server = ApiServer(); server.start()          // port 0 = a free port; start() returns it
 *     System.setProperty("ang.config.url", server.configUrl)
 *
 * (Tests use startApiServer() in src/test/.../network/ApiTestSupport.kt, which also drops the base URL that ApiClient
 * verified against an earlier test's server.)
 *
 * State (in memory, one instance per server): [users], [tokens] (token -> User), [nodes], [orders], [config] (what
 * base_config answers), [baseUrls] (what /configs.json lists; this server's own base by default), and `extra` maps on
 * the server and on each [User] for an area's own state.
 *
 * Areas add endpoints in stubs/apiserver/<Area>Routes.kt as `fun ApiServer.<area>Routes()` plus one line calling it in
 * `init` below. Inside:
 *
 *     route("/api/v1/user/x") { call -> ok(mapOf("a" to 1)) }     // call.user is null without a known Bearer token
 *     userRoute("/api/v1/user/y") { call, user -> fail(400, "...") } // answers 401 without a known token
 *
 * [Call] gives the query parameters and the JSON body's fields as one object (`call.str/int/long/double/bool(name)`,
 * `call.params`). [ok] and [fail] build the `{"code","msg","data"}` envelope; data is any Gson-serialisable value.
 * Handlers run one at a time on the server thread, each holding the lock `ApiServer` (the companion object); a test that
 * reads the state while requests may come in holds it too (waitUntil does), so it never sees a list mid-change. Payments
 * stay unpaid unless a test calls [markPaid].
 */
class ApiServer {
    val gson = Gson()
    val users = mutableListOf<User>()
    val tokens = mutableMapOf<String, User>()
    val nodes = mutableListOf(
        Node(1, "香港 01", "", 40, 1),
        Node(2, "日本 01", "", 60, 0),
        Node(3, "美国 01", "", 150, 0),
    )
    val orders = mutableListOf<Order>()
    val baseUrls = mutableListOf<String>()
    val config = linkedMapOf<String, Any?>()
    val extra = mutableMapOf<String, Any?>()
    private val routes = mutableMapOf<String, (Call) -> Reply>()
    private var http: HttpServer? = null

    /**
     * base_url entries are Base64 of a 17-character key, the URL and the app's key reversed, as ApiClient.decodeUrl reads
     * them. The app's key is blank, so the suffix is empty and the 17 characters it strips are this key.
     */
    private val urlKey = (1..17).map { ('a'..'z').random() }.joinToString("")
    val port get() = http?.address?.port ?: 0
    val baseUrl get() = "http://127.0.0.1:$port"
    val configUrl get() = "$baseUrl/configs.json"

    init {
        coreRoutes()
        meRoutes()
        buyRoutes()
        vpnRoutes()
        meScreensRoutes()
        homeRoutes()
        shareRoutes()
    }

    fun start(port: Int = 0): Int {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
        server.start()
        http = server
        if (baseUrls.isEmpty()) baseUrls += baseUrl
        config.putAll(
            mapOf(
                "website" to baseUrl, "customer" to "$baseUrl/customer", "invite_url" to "$baseUrl/invite?code=",
                "pay_domain" to baseUrl, "recharge_tip" to "充值后立即到账", "banners" to emptyList<Any>(),
                "sign_tip" to "每日签到领取时长", "share_tip" to "邀请好友得奖励", "systemNotice" to "",
                "rechare_current" to 0, "android_version" to 125, "android_update" to "", "android_note" to "",
                "android_package_type" to 1,
            ).filterKeys { it !in config },
        )
        return this.port
    }

    fun stop() {
        http?.stop(0)
        http = null
    }

    fun route(path: String, handler: (Call) -> Reply) {
        routes[path] = handler
    }

    fun userRoute(path: String, handler: (Call, User) -> Reply) =
        route(path) { call -> call.user?.let { handler(call, it) } ?: fail(401, "Unauthorized", 401) }

    fun ok(data: Any? = null, msg: String = "success") = Reply(200, gson.toJson(mapOf("code" to 200, "msg" to msg, "data" to data)))

    fun fail(code: Int, msg: String, httpStatus: Int = 200) = Reply(httpStatus, gson.toJson(mapOf("code" to code, "msg" to msg)))

    /** A new account, tourist (identity 1) until it binds an email. */
    fun newUser(): User {
        var code: String
        do code = (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("") while (users.any { it.inviteCode == code })
        return User(users.size + 1, code).also { users += it }
    }

    /** A token of the form `h.<base64url {"sub":"<id>"}>.<random>`, as the app reads the user id from it. */
    fun issueToken(user: User): String {
        val payload = Base64.getUrlEncoder().withoutPadding().encodeToString("{\"sub\":\"${user.id}\"}".toByteArray())
        val token = "h.$payload.${java.util.UUID.randomUUID().toString().replace("-", "")}"
        tokens[token] = user
        return token
    }

    fun order(orderNo: String?) = orders.firstOrNull { it.orderNo == orderNo }

    /** The only way an order gets paid: a test's own call. */
    fun markPaid(orderNo: String) {
        val order = order(orderNo) ?: return
        if (order.status != Order.UNPAID) return
        order.status = Order.PAID
        order.onPaid(order)
    }

    private fun handle(exchange: HttpExchange) {
        val params = JsonObject()
        exchange.requestURI.rawQuery?.split('&')?.filter { it.isNotEmpty() }?.forEach { pair ->
            val (name, value) = pair.split('=', limit = 2).map { URLDecoder.decode(it, "UTF-8") } + listOf("")
            params.addProperty(name, value)
        }
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        runCatching { JsonParser.parseString(body).asJsonObject }.getOrNull()?.entrySet()?.forEach { (k, v) -> params.add(k, v) }
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        val reply = synchronized(ApiServer) {
            val call = Call(exchange.requestMethod, exchange.requestURI.path, params, tokens[token])
            routes[call.path]?.let { handler ->
                runCatching { handler(call) }.getOrElse { fail(500, it.toString(), 500) }
            } ?: fail(404, "not found", 404)
        }
        val bytes = reply.body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun coreRoutes() {
        route("/configs.json") {
            val encoder = Base64.getEncoder()
            Reply(200, gson.toJson(mapOf("base_url" to baseUrls.map { encoder.encodeToString("$urlKey$it".toByteArray()) })))
        }
        route("/api/v1/user/ping") { ok(msg = "pong") }
        route("/api/v1/user/base_config") { ok(config) }
        route("/api/v1/user/tourist_register") { call ->
            val deviceId = call.str("android_id")
            // A device keeps its tourist account, unless it is leaving its account (is_quit).
            val user = users.firstOrNull { u -> u.identity == 1 && deviceId != null && !call.bool("is_quit") && u.devices.any { it["device_id"] == deviceId } }
                ?: newUser().apply {
                    fromAd = call.str("from_ad")
                    invitedBy = users.firstOrNull { it.inviteCode.equals(call.str("invite_code"), ignoreCase = true) }
                }
            user.touchDevice(call)
            ok(mapOf("token" to issueToken(user)))
        }
        userRoute("/api/v1/user/user_device") { call, user ->
            user.touchDevice(call)
            ok()
        }
        // The home tab reads the update fields (android_version, android_update, android_note) from user_info too.
        userRoute("/api/v1/user/user_info") { _, user -> ok(user.info(this) + config.filterKeys { it.startsWith("android_") }) }
        userRoute("/api/v1/user/default_node") { call, user ->
            // The requested node, if it is free or the user has VIP time; else the first node the user may use.
            val usable = nodes.filter { it.free == 1 || user.isVip() }
            val node = usable.firstOrNull { it.id == call.int("node_id") } ?: usable.firstOrNull()
            node?.let { ok(it.brief()) } ?: fail(404, "暂无可用节点")
        }
        userRoute("/api/v1/user/balance_recharge") { _, _ -> ok(mapOf("list" to listOf(10, 30, 50, 100), "balance_min" to 10)) }
        userRoute("/api/v1/user/sub_balance_recharge") { call, user ->
            val amount = call.double("amount") ?: return@userRoute fail(400, "请输入充值金额")
            if (amount <= 0) return@userRoute fail(400, "充值金额无效")
            val order = Order(user, "balance", amount) { it.user.balance += it.amount }
            orders += order
            ok(order.detail() + ("pay_url" to "$baseUrl/pay/${order.orderNo}"))
        }
        userRoute("/api/v1/user/withdraw_config") { _, user -> ok(mapOf("min_amount" to WITHDRAW_MIN, "balance" to user.balance)) }
        userRoute("/api/v1/user/sub_withdraw") { call, user ->
            val amount = call.double("amount") ?: 0.0
            when {
                amount < WITHDRAW_MIN -> fail(400, "最低提现 $WITHDRAW_MIN 元")
                amount > user.balance -> fail(400, "余额不足")
                else -> {
                    user.balance -= amount
                    user.withdrawals += mapOf("amount" to amount, "account" to call.str("account"), "created_at" to now())
                    ok(mapOf("balance" to user.balance))
                }
            }
        }
        userRoute("/api/v1/user/order_detail") { call, user ->
            order(call.str("order_no"))?.takeIf { it.user == user }?.let { ok(it.detail()) } ?: fail(404, "订单不存在")
        }
        userRoute("/api/v1/user/close_order") { call, user ->
            val order = order(call.str("order_no"))?.takeIf { it.user == user } ?: return@userRoute fail(404, "订单不存在")
            if (order.status != Order.UNPAID) return@userRoute fail(400, "订单不可关闭")
            order.status = Order.CLOSED
            ok(order.detail())
        }
        userRoute("/api/v1/user/run_check") { _, user ->
            ok(mapOf("vip" to user.isVip(), "expired_at" to maxOf(user.expiredAt, user.paidExpiredAt, user.trialExpiredAt), "server_time" to now()))
        }
    }

    companion object {
        const val WITHDRAW_MIN = 10.0
        fun now() = System.currentTimeMillis() / 1000
    }
}

/** A request: its query parameters and JSON body fields in [params], and the user of its Bearer token. */
class Call(val method: String, val path: String, val params: JsonObject, val user: User?) {
    fun str(name: String): String? = params.get(name)?.takeUnless { it.isJsonNull }?.let { if (it.isJsonPrimitive) it.asString else it.toString() }
    fun int(name: String) = str(name)?.toDoubleOrNull()?.toInt()
    fun long(name: String) = str(name)?.toDoubleOrNull()?.toLong()
    fun double(name: String) = str(name)?.toDoubleOrNull()
    fun bool(name: String) = str(name).let { it == "true" || it == "1" }
}

class Reply(val status: Int, val body: String)

/** An account with every field user_info reports. Times are epoch seconds. */
class User(val id: Int, val inviteCode: String) {
    val createdAt = ApiServer.now()
    var email: String? = null
    var password: String? = null
    var identity = 1
    var balance = 0.0
    var vipLevel = 0
    var expiredAt = 0L
    var sourceType = 1
    var paidVipLevel = 0
    var paidExpiredAt = 0L
    var trialVipLevel = 0
    var trialExpiredAt = 0L
    var fromAd: String? = null
    var invitedBy: User? = null
    val coupons = mutableListOf<MutableMap<String, Any?>>()
    val devices = mutableListOf<MutableMap<String, Any?>>()
    val withdrawals = mutableListOf<Map<String, Any?>>()
    val extra = mutableMapOf<String, Any?>()

    fun isVip() = expiredAt > ApiServer.now()

    fun team(server: ApiServer) = server.users.filter { it.invitedBy == this }

    fun info(server: ApiServer) = mapOf(
        "email" to email, "balance" to balance, "total_team" to team(server).size,
        "coupon_count" to coupons.count { it["status"] == 0 }, "vip_level" to vipLevel, "expired_at" to expiredAt,
        "source_type" to sourceType, "paid_vip_level" to paidVipLevel, "paid_expired_at" to paidExpiredAt,
        "trial_vip_level" to trialVipLevel, "trial_expired_at" to trialExpiredAt, "identity" to identity,
        "invite_code" to inviteCode,
    )

    /** Records the calling device (android_id and the rest of the request's device fields). */
    fun touchDevice(call: Call) {
        val deviceId = call.str("android_id") ?: return
        val device = devices.firstOrNull { it["device_id"] == deviceId }
            ?: mutableMapOf<String, Any?>("id" to (devices.maxOfOrNull { it["id"] as Int } ?: 0) + 1, "device_id" to deviceId).also { devices += it }
        listOf("device_name", "oaid", "device_id_source", "app_version").forEach { key -> call.str(key)?.let { device[key] = it } }
        device["updated_at"] = ApiServer.now()
    }
}

/** A server node; [props] holds what connect_node hands out for it. */
class Node(val id: Int, val name: String, val flagUrl: String, val delay: Int, val free: Int, val props: MutableMap<String, Any?> = mutableMapOf()) {
    fun brief() = mapOf("id" to id, "name" to name, "flag_url" to flagUrl, "delay" to delay, "free" to free)
}

/** An order; [onPaid] applies what it buys once [ApiServer.markPaid] pays it. */
class Order(val user: User, val kind: String, val amount: Double, val props: MutableMap<String, Any?> = mutableMapOf(), val onPaid: (Order) -> Unit) {
    val orderNo = "NO${System.nanoTime()}"
    val createdAt = ApiServer.now()
    var status = UNPAID

    fun detail() = mapOf("order_no" to orderNo, "kind" to kind, "amount" to amount, "status" to status, "created_at" to createdAt) + props

    companion object {
        const val UNPAID = 0
        const val PAID = 1
        const val CLOSED = 2
    }
}
