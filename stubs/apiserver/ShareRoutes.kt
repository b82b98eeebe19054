// Stand-in routes of the share tab: daily sign-in (sign_list, sign_in), the hot-site list (app_list) and its click reports (behavior_event).
package apiserver

import java.time.LocalDate

/** The seven days' sign-in rewards: type 2 is cash in yuan, any other type minutes of membership time. */
@Suppress("UNCHECKED_CAST")
val ApiServer.signRewards: MutableList<Map<String, Int>>
    get() = extra.getOrPut("sign_rewards") {
        (1..7).map { day -> mapOf("id" to day, "day" to day, "type" to if (day == 7) 2 else 1, "value" to if (day == 7) 2 else day * 30) }.toMutableList()
    } as MutableList<Map<String, Int>>

/** The hot sites that app_list lists: name, icon, content, link. */
@Suppress("UNCHECKED_CAST")
val ApiServer.sites: MutableList<MutableMap<String, Any?>>
    get() = extra.getOrPut("sites") {
        mutableListOf<MutableMap<String, Any?>>(
            mutableMapOf("name" to "Google", "icon" to "", "content" to "全球搜索", "link" to "https://www.google.com"),
            mutableMapOf("name" to "YouTube", "icon" to "", "content" to "视频分享", "link" to "https://www.youtube.com"),
            mutableMapOf("name" to "Wikipedia", "icon" to "", "content" to "自由的百科全书", "link" to "https://www.wikipedia.org"),
            mutableMapOf("name" to "GitHub", "icon" to "", "content" to "代码托管", "link" to "github.com"),
        )
    } as MutableList<MutableMap<String, Any?>>

/** Every behavior_event received: the user's id and the event's fields. */
@Suppress("UNCHECKED_CAST")
val ApiServer.behaviorEvents: MutableList<Map<String, Any?>>
    get() = extra.getOrPut("behavior_events") { mutableListOf<Map<String, Any?>>() } as MutableList<Map<String, Any?>>

/** The day (epoch day) of the user's last sign-in, and how many days in a row it ends. */
var User.lastSignDay: Long?
    get() = extra["last_sign_day"] as? Long
    set(value) { extra["last_sign_day"] = value }
var User.signStreak: Int
    get() = extra["sign_streak"] as? Int ?: 0
    set(value) { extra["sign_streak"] = value }

fun ApiServer.shareRoutes() {
    userRoute("/api/v1/user/sign_list") { _, user ->
        val today = LocalDate.now().toEpochDay()
        // A streak lasts while its last day is today or yesterday; after a missed day it starts again at day 1.
        val signedDay = if ((user.lastSignDay ?: Long.MIN_VALUE) >= today - 1) user.signStreak else 0
        ok(
            mapOf(
                "list" to signRewards, "today_sign" to (user.lastSignDay == today), "signed_day" to signedDay,
                "reward_value" to (signRewards[signedDay % signRewards.size]["value"] ?: 0),
            ),
        )
    }

    userRoute("/api/v1/user/sign_in") { _, user ->
        val today = LocalDate.now().toEpochDay()
        if (user.lastSignDay == today) return@userRoute fail(400, "今日已签到")
        // After day 7 the cycle starts over at day 1.
        val day = if (user.lastSignDay == today - 1) user.signStreak % signRewards.size + 1 else 1
        val reward = signRewards.first { it["day"] == day }
        val value = reward["value"] ?: 0
        if (reward["type"] == 2) {
            user.addBalance(value.toDouble(), "签到奖励")
        } else {
            user.expiredAt = maxOf(user.expiredAt, ApiServer.now()) + value * 60L
            user.vipLevel = maxOf(user.vipLevel, 1)
        }
        user.lastSignDay = today
        user.signStreak = day
        ok(mapOf("day" to day, "type" to reward["type"], "value" to value))
    }

    userRoute("/api/v1/user/app_list") { _, _ -> ok(mapOf("list" to sites)) }

    userRoute("/api/v1/user/behavior_event") { call, user ->
        val eventKey = call.str("event_key")
        if (eventKey.isNullOrBlank()) return@userRoute fail(400, "event_key 不能为空")
        behaviorEvents += mapOf(
            "user_id" to user.id, "event_key" to eventKey, "page" to call.str("page"), "platform" to call.str("platform"),
            "slot_index" to call.int("slot_index"),
            "url_snapshot" to call.params.get("extra")?.takeIf { it.isJsonObject }?.asJsonObject?.get("url_snapshot")?.asString,
        )
        ok()
    }
}
