// Stand-in routes of the Me tab's screens: team, devices and activation codes, coupons and redeem codes, balance, orders.
package apiserver

import java.security.MessageDigest

/** Redeem codes on sale: code -> the coupon it gives (name, amount, use_type, rule_value, plan_ids, days, rule_content) and whether it was used. */
@Suppress("UNCHECKED_CAST")
val ApiServer.couponCodes: MutableMap<String, MutableMap<String, Any?>>
    get() = extra.getOrPut("coupon_codes") {
        mutableMapOf(
            "NEW10" to mutableMapOf<String, Any?>("name" to "新人立减券", "amount" to 10.0, "use_type" to 1, "rule_value" to 15.0, "days" to 30, "rule_content" to "满15元可用"),
            "VIP8" to mutableMapOf<String, Any?>("name" to "VIP 八折券", "amount" to 8.0, "use_type" to 2, "plan_ids" to listOf(1, 2), "days" to 30, "rule_content" to "限 VIP 套餐"),
        )
    } as MutableMap<String, MutableMap<String, Any?>>

/** Each owner's activation codes, in the form share_device_code_login reads them. */
@Suppress("UNCHECKED_CAST")
val User.shareCodes: MutableList<MutableMap<String, Any?>>
    get() = extra.getOrPut("share_codes") { mutableListOf<MutableMap<String, Any?>>() } as MutableList<MutableMap<String, Any?>>

/** How many devices the account may bring in with activation codes. */
val User.deviceNum: Int get() = extra["device_num"] as? Int ?: DEFAULT_DEVICE_NUM

const val DEFAULT_DEVICE_NUM = 3

/** Adds to the balance and records it in the history that balance_list shows. */
@Suppress("UNCHECKED_CAST")
fun User.addBalance(amount: Double, remark: String) {
    balance += amount
    (extra.getOrPut("balance_log") { mutableListOf<Map<String, Any?>>() } as MutableList<Map<String, Any?>>) +=
        mapOf("remark" to remark, "amount" to amount, "created_at" to ApiServer.now())
}

fun ApiServer.meScreensRoutes() {
    userRoute("/api/v1/user/team_list") { call, user ->
        val team = user.team(this).sortedByDescending { it.createdAt }
        ok(mapOf("list" to team.page(call).map { mapOf("email" to it.email, "register_time" to it.createdAt, "vip_level" to it.vipLevel) }))
    }

    userRoute("/api/v1/user/device_list") { _, user ->
        ok(
            mapOf(
                // device_id is the MD5 of the id the device reported, as the app compares it with its own.
                "list" to user.devices.map { it + ("device_id" to md5(it["device_id"].toString())) },
                "share_code_list" to user.shareCodes,
                "device_num" to user.deviceNum,
                "used_share_code_num" to user.shareCodes.count { it["activated_at"] != null },
                "device_tip" to listOf("每个激活码只能激活一台设备", "已购买设备数用完后无法再创建激活码"),
            ),
        )
    }
    userRoute("/api/v1/user/share_device_code") { _, user ->
        if (user.shareCodes.size >= user.deviceNum) return@userRoute fail(400, "激活码数量已达上限")
        val code = (1..8).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("")
        val id = (user.shareCodes.maxOfOrNull { it["id"] as Int } ?: 0) + 1
        user.shareCodes += mutableMapOf<String, Any?>("id" to id, "code" to code, "created_at" to ApiServer.now(), "status" to 0)
        ok(mapOf("id" to id, "code" to code))
    }
    userRoute("/api/v1/user/delete_share_device_code") { call, user ->
        if (!user.shareCodes.removeIf { it["id"] == call.int("id") }) return@userRoute fail(400, "激活码不存在")
        ok()
    }
    userRoute("/api/v1/user/delete_device") { call, user ->
        if (!user.devices.removeIf { it["id"] == call.int("id") }) return@userRoute fail(400, "设备不存在")
        ok()
    }

    userRoute("/api/v1/user/coupon_list") { call, user ->
        ok(mapOf("list" to user.coupons.filter { it["status"] == 0 }.sortedByDescending { it["id"] as Int }.page(call)))
    }
    userRoute("/api/v1/user/code_coupon") { call, user ->
        val entry = couponCodes[call.str("code")?.trim()?.uppercase()] ?: return@userRoute fail(400, "兑换码不存在")
        if (entry["used_by"] != null) return@userRoute fail(400, "兑换码已被使用")
        entry["used_by"] = user.id
        val id = (users.flatMap { it.coupons }.maxOfOrNull { it["id"] as Int } ?: 0) + 1
        val coupon = entry.filterKeys { it != "days" && it != "used_by" } +
            mapOf("id" to id, "status" to 0, "expired_at" to ApiServer.now() + (entry["days"] as Int) * 86_400L)
        user.coupons += coupon.toMutableMap()
        ok(coupon, msg = "兑换成功")
    }

    userRoute("/api/v1/user/balance_list") { _, user ->
        // Paid top-ups, withdrawals, and what addBalance recorded.
        val topUps = orders.filter { it.user == user && it.kind == "balance" && it.status == Order.PAID }
            .map { mapOf("remark" to "余额充值", "amount" to it.amount, "created_at" to it.createdAt) }
        val withdrawals = user.withdrawals.map { mapOf("remark" to "提现", "amount" to -(it["amount"] as Double), "created_at" to it["created_at"]) }
        val log = (user.extra["balance_log"] as? List<*>).orEmpty().filterIsInstance<Map<String, Any?>>()
        ok(mapOf("balance" to user.balance, "list" to (topUps + withdrawals + log).sortedByDescending { (it["created_at"] as Number).toLong() }))
    }
    userRoute("/api/v1/user/order_list") { call, user ->
        val own = orders.filter { it.user == user }.reversed()
        ok(mapOf("list" to own.page(call).map { it.detail() + ("name" to (it.props["name"] ?: if (it.kind == "balance") "余额充值" else it.kind)) }))
    }
}

/** The page that the call's page (from 1) and page_size ask for; the whole list when no page is asked. */
private fun <T> List<T>.page(call: Call): List<T> {
    val page = call.int("page") ?: return this
    val size = call.int("page_size") ?: 10
    return drop((page - 1).coerceAtLeast(0) * size).take(size)
}

private fun md5(value: String) = MessageDigest.getInstance("MD5").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }
