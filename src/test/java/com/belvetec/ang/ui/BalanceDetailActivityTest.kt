/*
 * Checks the balance detail screen against the local API server. It checks the balance shown and
 * the history rows built from paid top-ups and withdrawals, and shows the empty text when there
 * are no records.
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
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BalanceDetailActivityTest {
    private lateinit var server: ApiServer

    @Before
    fun setUp() {
        server = startApiServer()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun showsTheBalanceAndItsHistory() {
        val me = server.signIn()
        // The order's callback adds its amount to the balance; markPaid on the next line settles
        // it.
        val topUp = Order(me, "balance", 30.0) { it.user.balance += it.amount }.also { server.orders += it }
        server.markPaid(topUp.orderNo)
        server.orders += Order(me, "balance", 50.0) { it.user.balance += it.amount } // unpaid: no record
        // Worked value: 30 paid minus 12.5 withdrawn leaves 17.5, shown as 17.50; the unpaid 50 is
        // neither counted nor listed.
        me.balance -= 12.5
        // created_at one second after now makes the withdrawal the newest record, which is why it
        // is row 0, above the top-up.
        me.withdrawals += mapOf("amount" to 12.5, "account" to "a", "created_at" to ApiServer.now() + 1)

        val activity = launch(BalanceDetailActivity::class.java)
        val list = activity.findViewById<RecyclerView>(R.id.balanceList)
        waitUntil { list.count() == 2 }
        assertEquals("17.50", activity.findViewById<TextView>(R.id.tvBalance).text.toString())
        assertEquals("-12.50", list.row(0).findViewById<TextView>(R.id.tvAmount).text.toString())
        assertEquals("+30.00", list.row(1).findViewById<TextView>(R.id.tvAmount).text.toString())
    }

    @Test
    fun noRecordsShowTheEmptyText() {
        server.signIn()
        val activity = launch(BalanceDetailActivity::class.java)
        waitUntil { activity.findViewById<View>(R.id.emptyText).isVisible }
        assertEquals("0.00", activity.findViewById<TextView>(R.id.tvBalance).text.toString())
    }
}
