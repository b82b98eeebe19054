/*
 * Robolectric shadow for VpnService.Builder, enabled by the VPN service test through @Config. The
 * builder field holds the real Builder, so the disallow call can return it for chaining without
 * recording anything. Each establish() call creates a new temp file and opens it read-write.
 */
package com.belvetec.ang.service

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * Robolectric has no tunnel device: establish() hands out a plain file, as a device hands out the tun descriptor, and the
 * app's own package, which Robolectric's package service can't look up for a VPN, is taken as left outside the tunnel.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    @Implementation
    protected fun addDisallowedApplication(packageName: String): VpnService.Builder = builder

    @Implementation
    protected fun establish(): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)
}
