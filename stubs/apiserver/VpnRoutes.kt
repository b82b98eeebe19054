// Stand-in for the operator's API server: the VPN endpoints (node list, connect, disconnect, event log).
package apiserver

import com.belvetec.ang.BuildConfig
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

fun ApiServer.vpnRoutes() {
    userRoute("/api/v1/user/node_list") { _, _ -> ok(mapOf("list" to nodes.map { it.brief() })) }
    userRoute("/api/v1/user/connect_node") { call, user ->
        val node = nodes.firstOrNull { it.id == call.int("id") } ?: return@userRoute fail(404, "节点不存在")
        if (node.free != 1 && !user.isVip()) return@userRoute fail(403, "该节点仅限会员使用")
        // A node's own props, else a trojan node on this server's address, so that a connection test reaches a real port.
        val payload = mapOf(
            "nodeType" to "trojan", "ip" to "127.0.0.1", "port" to port, "password" to "node${node.id}-user${user.id}",
            "sni" to "node${node.id}.local", "isVerifyCert" to false,
        ) + node.props
        user.extra["route_mode"] = call.str("route_mode")
        user.extra["connected_node"] = node.id
        ok(mapOf("data" to encryptNodePayload(gson.toJson(payload), BuildConfig.AES_KEY)))
    }
    userRoute("/api/v1/user/disconnect") { _, user ->
        ok(mapOf("node_id" to user.extra.remove("connected_node")))
    }
    route("/api/v1/user/user_event_log") { call ->
        val name = call.str("event_name") ?: return@route fail(400, "event_name required")
        @Suppress("UNCHECKED_CAST")
        val logs = extra.getOrPut("event_logs") { mutableListOf<Map<String, Any?>>() } as MutableList<Map<String, Any?>>
        logs += mapOf("user_id" to call.user?.id, "event_name" to name, "event_content" to call.str("event_content"))
        ok()
    }
}

/** What the app's AES.decrypt reads: Base64 of a random IV and AES-256-CBC ciphertext under SHA-256(key). */
fun encryptNodePayload(json: String, key: String): String {
    val iv = ByteArray(16).also { SecureRandom().nextBytes(it) }
    val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
    cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.toByteArray()), "AES"), IvParameterSpec(iv))
    return Base64.getEncoder().encodeToString(iv + cipher.doFinal(json.toByteArray()))
}
