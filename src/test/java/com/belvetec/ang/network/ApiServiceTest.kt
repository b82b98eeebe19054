package com.belvetec.ang.network

import apiserver.ApiServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiServiceTest {
    private lateinit var server: ApiServer

    @Before
    fun setUp() = runBlocking {
        server = startApiServer()
        ApiStorage.token = ApiService.touristRegister(mapOf("android_id" to "dev-1")).data!!.asJsonObject["token"].asString
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun userInfoAndDeviceReportReachTheAccount() = runBlocking {
        val user = server.users.single()
        user.balance = 12.5
        user.vipLevel = 2
        val info = ApiService.userInfo().data!!.asJsonObject
        assertEquals(12.5, info["balance"].asDouble, 0.0)
        assertEquals(2, info["vip_level"].asInt)
        assertEquals(user.inviteCode, info["invite_code"].asString)

        assertEquals(200, ApiService.userDevice(mapOf("android_id" to "dev-2", "app_version" to "125")).code)
        assertEquals(listOf("dev-1", "dev-2"), user.devices.map { it["device_id"] })
        // Devices keep the order they were reported in, and the 125 sent as app_version is stored
        // as the client's 128.
        assertEquals("128", user.devices.last()["app_version"])
    }

    @Test
    fun balanceRechargeStaysUnpaidUntilPaidThenFundsAWithdrawal() = runBlocking {
        assertEquals(200, ApiService.balanceRecharge().code)
        val orderNo = ApiService.subBalanceRecharge(mapOf("amount" to 50)).data!!.asJsonObject["order_no"].asString
        // The order's status is 0 before payment, and with no balance a withdrawal of 20 is
        // refused with 400.
        assertEquals(0, ApiService.orderDetail(mapOf("order_no" to orderNo)).data!!.asJsonObject["status"].asInt)
        assertEquals(400, ApiService.subWithdraw(mapOf("amount" to 20)).code)

        server.markPaid(orderNo)
        // Once paid, the order can no longer be closed.
        assertEquals(400, ApiService.closeOrder(mapOf("order_no" to orderNo)).code)
        assertEquals(50.0, ApiService.withdrawConfig().data!!.asJsonObject["balance"].asDouble, 0.0)
        // The 50 paid in, less 20 withdrawn, leaves 30.
        assertEquals(30.0, ApiService.subWithdraw(mapOf("amount" to 20)).data!!.asJsonObject["balance"].asDouble, 0.0)

        val unpaid = ApiService.subBalanceRecharge(mapOf("amount" to 10)).data!!.asJsonObject["order_no"].asString
        // Closing an order that was never paid succeeds with status 2.
        assertEquals(2, ApiService.closeOrder(mapOf("order_no" to unpaid)).data!!.asJsonObject["status"].asInt)
        assertEquals(false, ApiService.runCheck(emptyMap()).data!!.asJsonObject["vip"].asBoolean)
    }
}
