/*
 * Checks that MainViewModel posts only the real-ping reply tagged with the key of the current
 * test, and drops every reply once that test has been invalidated.
 */
package com.belvetec.ang.viewmodel

import android.os.Looper
import com.belvetec.ang.util.MessageUtil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {
    @Test
    fun onlyTheReplyToTheCurrentRealPingIsPosted() {
        val app = RuntimeEnvironment.getApplication()
        val model = MainViewModel(app).apply { startListenBroadcast() }
        // Starts a test keyed "second"; replies are matched by their last argument.
        model.testCurrentServerRealPing("second")
        MessageUtil.sendMsg2UI(app, 61, "current", "second")
        MessageUtil.sendMsg2UI(app, 61, "stale", "first")
        // Runs the queued broadcasts so the receiver sees both replies; the one tagged "first" is
        // ignored.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("current", model.updateTestResultAction.value)

        model.invalidateRealPing()
        // After invalidation, even a reply carrying the current key is dropped, so the value stays
        // at "current".
        MessageUtil.sendMsg2UI(app, 61, "late", "second")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("current", model.updateTestResultAction.value)
    }
}
