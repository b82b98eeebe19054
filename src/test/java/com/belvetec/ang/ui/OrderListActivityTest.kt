/*
 * Checks OrderListActivity against orders seeded on the local API server. The first page holds 10
 * orders, newest first, and scrolling loads the rest. A user without orders sees the empty text
 * instead of the list.
 */
package com.belvetec.ang.ui

import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import apiserver.ApiServer
import apiserver.Order
import com.belvetec.ang.R
import com.belvetec.ang.network.startApiServer
import com.belvetec.ang.network.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OrderListActivityTest {
    private lateinit var server: ApiServer

    @Before
    fun setUp() {
        server = startApiServer()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun listsTheOrdersPageByPage() {
        val me = server.signIn()
        // Amounts run from 15.0 to 26.0, and only the last order, "套餐11", is paid. It must show
        // first with "¥26.00", which proves newest-first order and two-decimal amounts.
        repeat(12) { i -> server.orders += Order(me, "recharge", 15.0 + i, mutableMapOf("name" to "套餐$i")) {} }
        server.markPaid(server.orders.last().orderNo)
        // This order belongs to another user, so it must never appear, and the total stays at 12.
        server.orders += Order(server.newUser(), "recharge", 1.0) {}
        val activity = launch(OrderListActivity::class.java)
        val list = activity.findViewById<RecyclerView>(R.id.orderList)

        waitUntil { list.count() == 10 }
        val newest = list.row(0)
        assertEquals("套餐11", newest.findViewById<TextView>(R.id.tvName).text.toString())
        assertEquals("已支付", newest.findViewById<TextView>(R.id.tvStatus).text.toString())
        assertEquals("¥26.00", newest.findViewById<TextView>(R.id.tvAmount).text.toString())
        // Scrolling far past the end asks for the next page. The count going from 10 to 12 means
        // the second page brings the remaining 2.
        list.scrollBy(0, 5_000)
        waitUntil { list.count() == 12 }
    }

    @Test
    fun noOrdersShowTheEmptyText() {
        server.signIn()
        val activity = launch(OrderListActivity::class.java)
        waitUntil { activity.findViewById<View>(R.id.emptyText).isVisible }
        assertFalse(activity.findViewById<View>(R.id.orderList).isVisible)
    }
}
