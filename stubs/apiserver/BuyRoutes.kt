// Stand-in for the operator's plan, payment-method and pay endpoints (buy tab), part of the API stand-in.
package apiserver

import kotlin.math.ceil

/** Plans on sale: id, name, price (元), vip_level (1 VIP, 2 SVIP), day (days of membership). */
@Suppress("UNCHECKED_CAST")
val ApiServer.plans: MutableList<MutableMap<String, Any?>>
    get() = extra.getOrPut("plans") {
        mutableListOf(
            mutableMapOf<String, Any?>("id" to 1, "name" to "VIP 月卡", "price" to 15.0, "vip_level" to 1, "day" to 30),
            mutableMapOf<String, Any?>("id" to 2, "name" to "VIP 年卡", "price" to 128.0, "vip_level" to 1, "day" to 365),
            mutableMapOf<String, Any?>("id" to 3, "name" to "SVIP 月卡", "price" to 25.0, "vip_level" to 2, "day" to 30),
        )
    } as MutableList<MutableMap<String, Any?>>

@Suppress("UNCHECKED_CAST")
val ApiServer.payments: MutableList<MutableMap<String, Any?>>
    get() = extra.getOrPut("payments") {
        mutableListOf(
            mutableMapOf<String, Any?>("id" to 1, "name" to "支付宝"),
            mutableMapOf<String, Any?>("id" to 2, "name" to "微信支付"),
        )
    } as MutableList<MutableMap<String, Any?>>

/** What upgrading the rest of a paid VIP period to SVIP costs, per remaining day started. */
const val UPGRADE_PRICE_PER_DAY = 0.5

fun ApiServer.buyRoutes() {
    userRoute("/api/v1/user/recharge_list") { _, user -> ok(mapOf("list" to plans.map { it + ("diff_price" to upgradePrice(user, it)) })) }
    userRoute("/api/v1/user/payment_list") { _, _ -> ok(mapOf("list" to payments)) }
    userRoute("/api/v1/user/sub_pay") { call, user ->
        val plan = plans.firstOrNull { it["id"] == call.int("recharge_id") } ?: return@userRoute fail(400, "套餐不存在")
        if (payments.none { it["id"] == call.int("payment_id") }) return@userRoute fail(400, "支付方式不可用")
        val price = plan["price"] as Double
        val coupon = call.int("coupon_id")?.takeIf { it > 0 }?.let { id ->
            user.coupons.firstOrNull { it["id"] == id && it["status"] == 0 } ?: return@userRoute fail(400, "优惠券不可用")
        }
        val discount = coupon?.let { couponDiscount(it, plan) ?: return@userRoute fail(400, "该优惠券不适用于此套餐") } ?: 0.0
        val amount = price - discount + upgradePrice(user, plan)
        val order = Order(user, "recharge", amount, mutableMapOf("name" to plan["name"], "recharge_id" to plan["id"])) {
            val level = plan["vip_level"] as Int
            val until = maxOf(user.expiredAt, ApiServer.now()) + (plan["day"] as Int) * 86_400L
            user.vipLevel = level
            user.expiredAt = until
            user.paidVipLevel = level
            user.paidExpiredAt = until
            coupon?.set("status", 1)
        }
        orders += order
        ok(order.detail() + ("pay_url" to "$baseUrl/pay/${order.orderNo}"))
    }
}

/** A paid VIP with time left who picks an SVIP plan pays the difference for the days left. */
private fun upgradePrice(user: User, plan: Map<String, Any?>): Double {
    val secondsLeft = user.paidExpiredAt - ApiServer.now()
    if (user.paidVipLevel != 1 || plan["vip_level"] != 2 || secondsLeft <= 0) return 0.0
    return ceil(secondsLeft / 86_400.0) * UPGRADE_PRICE_PER_DAY
}

/** The coupon's discount on the plan (use_type 2: 折, else 元 off), or null when it does not apply. */
private fun couponDiscount(coupon: Map<String, Any?>, plan: Map<String, Any?>): Double? {
    val price = plan["price"] as Double
    val planIds = (coupon["plan_ids"] as? List<*>).orEmpty()
    if (planIds.isNotEmpty() && plan["id"] !in planIds) return null
    if (price < ((coupon["rule_value"] as? Number)?.toDouble() ?: 0.0)) return null
    val value = (coupon["amount"] as? Number)?.toDouble() ?: 0.0
    val off = if (coupon["use_type"] == 2) price * (10.0 - value) / 10.0 else value
    return off.coerceIn(0.0, price)
}
