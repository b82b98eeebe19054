/*
 * Checks the network settings dialog opened from the about screen after the app has switched to
 * mobile data. The dialog shows the current connection, its switch turns automatic fallback on,
 * and restoring the default network clears the choice. PhoneNetworks sets which networks the phone
 * has and whether Wi-Fi reaches the internet, as seen through ShadowPhoneNetwork. The request must
 * be pending before the cellular network is offered, so the order of the first steps matters.
 */
package com.belvetec.ang.ui

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.belvetec.ang.R
import com.belvetec.ang.network.CellularFallback
import com.belvetec.ang.network.PhoneNetworks
import com.belvetec.ang.network.ShadowPhoneNetwork
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@OptIn(DelicateCoroutinesApi::class, ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPhoneNetwork::class])
class CellularSettingsDialogTest {
    /**
     * Lists a view and all its descendants depth first, so the dialog's contents can be searched
     * without knowing their ids.
     */
    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

    @Test
    fun aboutNetworkSettingsTurnsAutoSwitchOnAndRestoresTheDefaultNetwork() {
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        PhoneNetworks.wifi(wifiReaches = false)
        // Dispatchers.Unconfined starts the request at once on this thread, so it is already
        // waiting when mobile data is offered on the next line.
        val pending = GlobalScope.async(Dispatchers.Unconfined) { CellularFallback.request(about) }
        PhoneNetworks.cellular()
        // getCompleted throws unless the request has finished, so this also checks that offering
        // mobile data completed it synchronously.
        assertTrue(CellularFallback.select(pending.getCompleted()!!))
        // Kept so the end of the test can check that restoring raised it by exactly one.
        val generation = CellularFallback.restoreGeneration()

        about.findViewById<View>(R.id.actionNetworkSettings).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val views = dialog.window!!.decorView.all()
        assertTrue(views.any { it is TextView && it.text == "当前连接：手机流量（本次连接）" })
        // single fails if the dialog holds no switch or more than one.
        views.filterIsInstance<SwitchCompat>().single().performClick()
        assertTrue(CellularFallback.enabled())

        // Restoring dismisses the dialog, turns the setting back off, resets the selected handle
        // to 0 and bumps the restore generation.
        views.single { it is TextView && it.text == "恢复系统默认网络" }.performClick()
        assertFalse(dialog.isShowing)
        assertFalse(CellularFallback.enabled())
        assertEquals(0L, CellularFallback.selectedHandle)
        assertEquals(generation + 1, CellularFallback.restoreGeneration())
        assertEquals("请回首页重新连接，手机会优先使用可用的 Wi-Fi", ShadowToast.getTextOfLatestToast())
    }
}
