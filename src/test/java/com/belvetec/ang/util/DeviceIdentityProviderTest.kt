/*
 * Checks how DeviceIdentityProvider picks the device id: a trimmed Android ID when one is present,
 * and otherwise an installation id, made once, when the Android ID is a known placeholder and
 * there is no OAID.
 */
package com.belvetec.ang.util

import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DeviceIdentityProviderTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun androidIdWinsAndPlaceholdersFallBackToAStableInstallationId() {
        // The spaces around the value show that it is trimmed before use.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, " 1a2b3c4d5e6f7a8b ")
        val fromAndroidId = DeviceIdentityProvider.get(app).requestFields()
        assertEquals(mapOf("android_id" to "1a2b3c4d5e6f7a8b", "oaid" to null, "device_id_source" to "android_id"), fromAndroidId)

        // A known placeholder counts as no Android ID; with no OAID either, an installation id is made once and kept.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "979B70E444B86AA5")
        val first = DeviceIdentityProvider.get(app)
        assertEquals(DeviceIdentityProvider.Source.INSTALLATION_ID, first.source)
        assertNull(first.oaid)
        // A second get gives the same id, so the installation id is kept rather than made again.
        assertEquals(first.deviceId, DeviceIdentityProvider.get(app).deviceId)
    }
}
