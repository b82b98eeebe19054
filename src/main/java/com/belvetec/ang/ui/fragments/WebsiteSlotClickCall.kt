package com.belvetec.ang.ui.fragments

import android.util.Log
import com.belvetec.ang.network.ApiResponse
import com.belvetec.ang.network.ApiService

/** 通过 [ApiService.behaviorEvent] 上报 website_slot_click 事件；失败时记录日志并返回 null。 */
public suspend fun websiteSlotClickCall(slotIndex: Int, link: String?): ApiResponse? =
    runCatching {
        // Any exception from the request is logged as a warning and becomes null, so callers never
        // see a throw. A null link is sent as an empty url_snapshot.
        ApiService.behaviorEvent(
            mapOf(
                "event_key" to "website_slot_click",
                "platform" to "android",
                "page" to "reward",
                "slot_index" to slotIndex,
                "extra" to mapOf("url_snapshot" to (link ?: "")),
            ),
        )
    }.onFailure { e -> Log.w("sulian.v2.com", "website_slot_click request failed", e) }.getOrNull()
