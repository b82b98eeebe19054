/*
 * Checks the device list screen against the local API server. It checks the row for this phone,
 * deleting another device after a confirm dialog, a delete the server refuses, and creating,
 * copying and deleting an activation code. signedInWithTwoDevices gives the signed-in user this
 * phone's real device id plus one other, so the screen can tell which row is local. Deletes go
 * through confirm, which presses the latest dialog's positive button, so it must follow the click
 * that opens that dialog.
 */
package com.belvetec.ang.ui

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import apiserver.ApiServer
import apiserver.shareCodes
import com.belvetec.ang.R
import com.belvetec.ang.network.startApiServer
import com.belvetec.ang.network.waitUntil
import com.belvetec.ang.util.DeviceIdentityProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DeviceListActivityTest {
    private lateinit var server: ApiServer

    @Before
    fun setUp() {
        server = startApiServer()
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Presses the positive button of the most recent dialog; call it only after the click that
     * opens the confirmation.
     */
    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    private fun signedInWithTwoDevices() = server.signIn().apply {
        // The screen compares rows with this id, so using the provider's real value makes device 1
        // the local one.
        val thisDevice = DeviceIdentityProvider.get(org.robolectric.RuntimeEnvironment.getApplication()).deviceId
        devices += mutableMapOf<String, Any?>("id" to 1, "device_id" to thisDevice, "device_name" to "This phone", "updated_at" to ApiServer.now())
        devices += mutableMapOf<String, Any?>("id" to 2, "device_id" to "other", "device_name" to "Other phone", "updated_at" to ApiServer.now())
    }

    @Test
    fun deletesAnotherDeviceAndOpensHomeOnTheFifteenthTapOfThisOne() {
        val me = signedInWithTwoDevices()
        val activity = launch(DeviceListActivity::class.java)
        val list = activity.findViewById<RecyclerView>(R.id.recyclerDevices)
        waitUntil { list.count() == 2 }

        val local = list.row(0)
        // The row for this phone offers no delete button.
        assertFalse(local.findViewById<View>(R.id.btnDeleteDevice).isVisible)
        // Fourteen taps start nothing and the fifteenth opens home, so the count must reach
        // exactly fifteen.
        repeat(14) { local.performClick() }
        assertNull(shadowOf(activity).nextStartedActivity)
        local.performClick()
        assertEquals(HomeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)

        list.row(1).findViewById<View>(R.id.btnDeleteDevice).performClick()
        confirm()
        waitUntil { list.count() == 1 }
        // Only device 1 is left on the server.
        assertEquals(listOf(1), me.devices.map { it["id"] })
    }

    @Test
    fun aFailedDeleteKeepsTheRow() {
        val me = signedInWithTwoDevices()
        val activity = launch(DeviceListActivity::class.java)
        val list = activity.findViewById<RecyclerView>(R.id.recyclerDevices)
        waitUntil { list.count() == 2 }
        // Removing it on the server after the list loaded makes the delete fail for a row that is
        // still shown.
        me.devices.removeAt(1) // deleted elsewhere meanwhile

        list.row(1).findViewById<View>(R.id.btnDeleteDevice).performClick()
        confirm()
        waitUntil { ShadowToast.getTextOfLatestToast() == "设备不存在" }
        // The failed delete leaves both rows in place.
        assertEquals(2, list.count())
    }

    @Test
    fun createsCopiesAndDeletesAnActivationCode() {
        val me = server.signIn()
        val activity = launch(DeviceListActivity::class.java)
        val codes = activity.findViewById<RecyclerView>(R.id.recyclerActivations)
        val empty = activity.findViewById<View>(R.id.emptyActivation)
        // The list of codes starts empty, which the empty view shows.
        waitUntil { empty.isVisible }

        activity.findViewById<View>(R.id.btnCreateActivation).performClick()
        waitUntil { codes.count() == 1 }
        val code = me.shareCodes.single()["code"] as String
        // Three devices bought and none used, as the server reports for this user.
        assertEquals("已购买设备数 3 / 已用设备数 0", activity.findViewById<TextView>(R.id.tvActivationCount).text.toString())
        assertTrue(activity.findViewById<View>(R.id.tvActivationRule).isVisible)
        assertEquals("激活码：$code", codes.row(0).findViewById<TextView>(R.id.tvCode).text.toString())

        codes.row(0).findViewById<View>(R.id.btnCopy).performClick()
        // Copy puts the bare code on the clipboard, without the label prefix the row shows.
        assertEquals(code, activity.clipText())
        codes.row(0).findViewById<View>(R.id.btnDelete).performClick()
        confirm()
        // The wait needs both conditions, so it ends only once the row is gone and the empty view
        // is back.
        waitUntil { codes.count() == 0 && empty.isVisible }
        assertTrue(me.shareCodes.isEmpty())
    }
}
