package com.belvetec.ang.ui.fragments

import android.content.Intent
import android.net.Uri
import android.util.Base64
import androidx.fragment.app.Fragment
import com.belvetec.ang.dto.EConfigType
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.network.ApiStorage
import com.belvetec.ang.util.JsonUtil
import java.util.Locale
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class HomeFragment : Fragment() {
    private val secretKey: String = "YOUR_AES_SECRET_KEY"
    private val ivKey: String = "YOUR_AES_IV_KEY"

    /**
     * 验证连接数据
     */
    private fun isValidConnectNodeData(data: ConnectNodeData?): Boolean {
        if (data == null) return false
        return when (resolveNodeType(data)) {
            "custom" -> !data.shareLink.isNullOrBlank()
            "vless" -> !data.ip.isNullOrBlank() &&
                data.port != null &&
                isUuid(data.password) &&
                !data.security.isNullOrBlank() &&
                !data.publicKey.isNullOrBlank()
            "trojan", "trojan-go" -> !data.ip.isNullOrBlank() &&
                data.port != null &&
                !data.password.isNullOrBlank()
            else -> false
        }
    }

    private fun isUuid(value: String?): Boolean {
        return runCatching { UUID.fromString(value?.trim().orEmpty()) }.isSuccess
    }

    private fun describeConnectNodeDataIssue(data: ConnectNodeData?): String {
        if (data == null) return "decrypt returned null"
        return when (resolveNodeType(data)) {
            "custom" -> {
                if (data.shareLink.isNullOrBlank()) "custom shareLink is blank" else "unknown custom validation issue"
            }
            "vless" -> when {
                data.ip.isNullOrBlank() -> "ip is blank"
                data.port == null -> "port is null"
                data.password.isNullOrBlank() -> "password is blank"
                !isUuid(data.password) -> "vless password is not uuid"
                data.security.isNullOrBlank() -> "vless security is blank"
                data.publicKey.isNullOrBlank() -> "vless publicKey is blank"
                else -> "unknown vless validation issue"
            }
            "trojan", "trojan-go" -> when {
                data.ip.isNullOrBlank() -> "ip is blank"
                data.port == null -> "port is null"
                data.password.isNullOrBlank() -> "password is blank"
                else -> "unknown trojan validation issue"
            }
            else -> when {
                data.ip.isNullOrBlank() -> "ip is blank"
                data.port == null -> "port is null"
                data.password.isNullOrBlank() -> "password is blank"
                else -> "unsupported nodeType=${data.nodeType}"
            }
        }
    }

    internal fun upsertSingleNode(remarks: String, data: ConnectNodeData): String? {
        return when (resolveNodeType(data)) {
            "custom" -> upsertSingleCustomNode(remarks, data)
            "trojan", "trojan-go" -> upsertSingleTrojanNode(remarks, data)
            "vless" -> upsertSingleVlessNode(remarks, data)
            else -> null
        }
    }

    private fun resolveNodeType(data: ConnectNodeData): String {
        return data.nodeType
            ?.trim()
            ?.lowercase(Locale.ROOT)
            ?.takeIf { it.isNotBlank() }
            ?: if (!data.publicKey.isNullOrBlank()) "vless" else "trojan"
    }

    private fun upsertSingleCustomNode(
        remarks: String,
        data: ConnectNodeData
    ): String? {
        val parsed = AngConfigManager.parseShareLinkConfig(data.shareLink) ?: return null
        if (parsed.remarks.isNullOrBlank()) {
            parsed.remarks = remarks
        }
        val serverId = MmkvManager.decodeServerList()
            .firstOrNull {
                MmkvManager.decodeServerConfig(it)?.configType == parsed.configType
            }
            ?.also { existingId ->
                MmkvManager.encodeServerConfig(existingId, parsed)
            }
            ?: MmkvManager.encodeServerConfig("", parsed)
        MmkvManager.decodeServerList()
            .filter { it != serverId && MmkvManager.decodeServerConfig(it)?.configType == parsed.configType }
            .forEach { MmkvManager.removeServer(it) }
        MmkvManager.setSelectServer(serverId)
        return serverId
    }

    private fun upsertSingleTrojanNode(
        remarks: String,
        data: ConnectNodeData
    ): String? {
        val password = data.password ?: return null
        val server = data.ip ?: return null
        val port = data.port ?: return null
        val sni = data.sni.orEmpty()
        val verifyCert = data.isVerifyCert ?: false

        val existingGuid = MmkvManager.decodeServerList()
            .firstOrNull { MmkvManager.decodeServerConfig(it)?.configType == EConfigType.TROJAN }
        val serverId = if (existingGuid != null) {
            val existing = MmkvManager.decodeServerConfig(existingGuid)
            if (existing != null && existing.configType == EConfigType.TROJAN) {
                val updated = existing.copy()
                updated.remarks = remarks
                updated.server = server
                updated.serverPort = port.toString()
                updated.password = password
                updated.security = "tls"
                updated.sni = sni
                updated.insecure = !verifyCert
                MmkvManager.encodeServerConfig(existingGuid, updated)
                existingGuid
            } else {
                // decode 失败返回 null 时兜底直接构造
                addTrojanNodeDirectly(remarks, server, port, password, sni, verifyCert)
            }
        } else {
            addTrojanNodeDirectly(remarks, server, port, password, sni, verifyCert)
        }

        // 只保留当前这一个 Trojan 节点并选中它
        return serverId
            ?.takeIf { it.isNotBlank() }
            ?.let { targetServerId ->
                MmkvManager.decodeServerList()
                    .filter { it != targetServerId && MmkvManager.decodeServerConfig(it)?.configType == EConfigType.TROJAN }
                    .forEach { MmkvManager.removeServer(it) }

                MmkvManager.setSelectServer(targetServerId)
                targetServerId
            }
    }

    private fun addTrojanNodeDirectly(
        remarks: String,
        server: String,
        port: Int,
        password: String,
        sni: String,
        verifyCert: Boolean
    ): String? {
        return try {
            val profile = com.belvetec.ang.dto.ProfileItem.create(EConfigType.TROJAN)
            profile.remarks = remarks
            profile.server = server
            profile.serverPort = port.toString()
            profile.password = password
            profile.security = "tls"
            profile.sni = sni
            profile.insecure = !verifyCert
            val guid = com.belvetec.ang.handler.MmkvManager.encodeServerConfig("", profile)
            com.belvetec.ang.handler.MmkvManager.setSelectServer(guid)
            guid
        } catch (e: Exception) {
            null
        }
    }

    private fun upsertSingleVlessNode(
        remarks: String,
        data: ConnectNodeData
    ): String? {
        val uuid = data.password ?: return null
        val server = data.ip ?: return null
        val port = data.port ?: return null
        val sni = data.sni.orEmpty()
        val publicKey = data.publicKey ?: return null
        val shortId = data.shortId.orEmpty()
        val fingerprint = data.fingerprint ?: "chrome"
        val security = data.security ?: "reality"
        val flow = data.flow
        val encryption = data.encryption ?: "none"

        val existingGuid = MmkvManager.decodeServerList()
            .firstOrNull { MmkvManager.decodeServerConfig(it)?.configType == EConfigType.VLESS }
        val serverId = if (existingGuid != null) {
            val existing = MmkvManager.decodeServerConfig(existingGuid)
            if (existing != null && existing.configType == EConfigType.VLESS) {
                val updated = existing.copy()
                updated.remarks = remarks
                updated.server = server
                updated.serverPort = port.toString()
                updated.password = uuid
                updated.method = encryption
                updated.flow = flow
                updated.security = security
                updated.sni = sni
                updated.publicKey = publicKey
                updated.shortId = shortId
                updated.fingerPrint = fingerprint
                MmkvManager.encodeServerConfig(existingGuid, updated)
                existingGuid
            } else {
                // decode 失败返回 null 时兜底直接构造
                addVlessNodeDirectly(
                    remarks, server, port, uuid, sni, publicKey, shortId, fingerprint, security, flow, encryption
                )
            }
        } else {
            addVlessNodeDirectly(
                remarks, server, port, uuid, sni, publicKey, shortId, fingerprint, security, flow, encryption
            )
        }

        // 只保留当前这一个 VLESS 节点并选中它
        return serverId
            ?.takeIf { it.isNotBlank() }
            ?.let { targetServerId ->
                MmkvManager.decodeServerList()
                    .filter { it != targetServerId && MmkvManager.decodeServerConfig(it)?.configType == EConfigType.VLESS }
                    .forEach { MmkvManager.removeServer(it) }

                MmkvManager.setSelectServer(targetServerId)
                targetServerId
            }
    }

    private fun addVlessNodeDirectly(
        remarks: String,
        server: String,
        port: Int,
        uuid: String,
        sni: String,
        publicKey: String,
        shortId: String,
        fingerprint: String,
        security: String,
        flow: String?,
        encryption: String
    ): String? {
        return try {
            val profile = com.belvetec.ang.dto.ProfileItem.create(EConfigType.VLESS)
            profile.remarks = remarks
            profile.server = server
            profile.serverPort = port.toString()
            profile.password = uuid
            profile.method = encryption
            profile.flow = flow
            profile.security = security
            profile.sni = sni
            profile.publicKey = publicKey
            profile.shortId = shortId
            profile.fingerPrint = fingerprint
            val guid = com.belvetec.ang.handler.MmkvManager.encodeServerConfig("", profile)
            com.belvetec.ang.handler.MmkvManager.setSelectServer(guid)
            guid
        } catch (e: Exception) {
            null
        }
    }

    internal fun decryptConnectData(encryptedData: String): ConnectNodeData? {
        val cipherText = runCatching { Base64.decode(encryptedData, Base64.DEFAULT) }.getOrNull() ?: return null
        return runCatching {
            val keySpec = SecretKeySpec(secretKey.toByteArray(Charsets.UTF_8), "AES")
            val ivSpec = IvParameterSpec(ivKey.toByteArray(Charsets.UTF_8))
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec)
            val plainBytes = cipher.doFinal(cipherText)
            val plainText = String(plainBytes, Charsets.UTF_8)
            JsonUtil.fromJson(plainText, ConnectNodeData::class.java)
        }.getOrNull()
    }

    private fun openCustomerPage() {
        val customerUrl = ApiStorage.getCustomer().orEmpty().trim()
        if (customerUrl.isBlank()) return
        val normalized = if (customerUrl.startsWith("http://") || customerUrl.startsWith("https://")) {
            customerUrl
        } else {
            "http://$customerUrl"
        }
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(normalized)))
    }

    private fun openBuyTab() {
        val intent = Intent(requireContext(), com.belvetec.ang.ui.HomeActivity::class.java).apply {
            putExtra("target_tab", "buy")
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        startActivity(intent)
    }

    private fun openHomeTab() {
        val intent = Intent(requireContext(), com.belvetec.ang.ui.MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        startActivity(intent)
    }

    private companion object
}
