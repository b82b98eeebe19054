// Stand-in routes of the home tab: claimable campaign coupons, claiming them (with an SVIP trial reward), guide records.
package apiserver

/**
 * Coupon campaigns on offer (campaign_id, optional target_id, campaign_name, name, value, use_type, rule_content, days,
 * reward_vip_level, reward_days). None by default; each account may claim each campaign once.
 */
@Suppress("UNCHECKED_CAST")
val ApiServer.campaigns: MutableList<MutableMap<String, Any?>>
    get() = extra.getOrPut("campaigns") { mutableListOf<MutableMap<String, Any?>>() } as MutableList<MutableMap<String, Any?>>

@Suppress("UNCHECKED_CAST")
val User.claimedCampaigns: MutableSet<Any?>
    get() = extra.getOrPut("claimed_campaigns") { mutableSetOf<Any?>() } as MutableSet<Any?>

/** The log types of the guides the account reported, in order. */
@Suppress("UNCHECKED_CAST")
val User.guideRecords: MutableList<Int>
    get() = extra.getOrPut("guide_records") { mutableListOf<Int>() } as MutableList<Int>

fun ApiServer.homeRoutes() {
    fun offer(campaign: Map<String, Any?>) =
        campaign.filterKeys { it != "days" } + ("expired_at" to ApiServer.now() + ((campaign["days"] as? Int) ?: 7) * 86_400L)

    userRoute("/api/v1/user/claimable_coupon") { _, user ->
        ok(campaigns.filter { it["campaign_id"] !in user.claimedCampaigns }.map { offer(it) })
    }
    userRoute("/api/v1/user/claim_coupon") { call, user ->
        val targetId = call.int("target_id") ?: 0
        val campaignId = call.int("campaign_id") ?: 0
        val campaign = campaigns.firstOrNull { (targetId > 0 && it["target_id"] == targetId) || (campaignId > 0 && it["campaign_id"] == campaignId) }
            ?: return@userRoute fail(404, "活动不存在")
        if (!user.claimedCampaigns.add(campaign["campaign_id"])) return@userRoute fail(400, "已领取")
        val granted = offer(campaign)
        val id = (users.flatMap { it.coupons }.maxOfOrNull { it["id"] as Int } ?: 0) + 1
        user.coupons += mutableMapOf(
            "id" to id, "name" to granted["name"], "amount" to granted["value"], "use_type" to granted["use_type"],
            "rule_content" to granted["rule_content"], "status" to 0, "expired_at" to granted["expired_at"],
        )
        val rewardDays = granted["reward_days"] as? Int ?: 0
        if (granted["reward_vip_level"] == 2 && rewardDays > 0) {
            // An SVIP trial on top of any paid time: the account is SVIP from trial until the trial ends.
            user.trialVipLevel = 2
            user.trialExpiredAt = maxOf(user.trialExpiredAt, ApiServer.now()) + rewardDays * 86_400L
            user.vipLevel = 2
            user.sourceType = 2
            user.expiredAt = maxOf(user.expiredAt, user.trialExpiredAt)
        }
        ok(granted + ("id" to id), msg = "领取成功")
    }
    userRoute("/api/v1/user/guide_record") { call, user ->
        val logType = call.int("log_type") ?: return@userRoute fail(400, "log_type required")
        user.guideRecords += logType
        ok()
    }
}
