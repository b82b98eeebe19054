package com.belvetec.ang.ui

import android.content.Context
import com.belvetec.ang.network.ApiResponse
import com.belvetec.ang.network.ApiService

/** 通过 [ApiService.teamList] 读取我的团队的一页（page 从 1 开始，每页 pageSize 条）。 */
suspend fun requestTeamList(context: Context, pageNo: Int, pageSize: Int): ApiResponse =
    ApiService.teamList(mapOf("page" to pageNo, "page_size" to pageSize))
