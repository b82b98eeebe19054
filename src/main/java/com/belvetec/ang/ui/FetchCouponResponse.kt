package com.belvetec.ang.ui

import android.content.Context
import com.belvetec.ang.network.ApiResponse
import com.belvetec.ang.network.ApiService

/** 通过 [ApiService.couponList] 拉取第 [pageNo] 页的优惠券，每页 20 张。 */
suspend fun fetchCouponResponse(context: Context, pageNo: Int): ApiResponse =
    ApiService.couponList(mapOf("page" to pageNo, "page_size" to 20))
