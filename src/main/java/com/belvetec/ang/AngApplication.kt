/*
 * Stores the running Application in the companion so any code can reach it; MMKV and the device
 * identifier are set up here, before any activity or service runs, and reading application before
 * onCreate throws because it is lateinit.
 */
package com.belvetec.ang

import android.app.Application
import com.github.gzuliyujiang.oaid.DeviceIdentifier
import com.tencent.mmkv.MMKV

class AngApplication : Application() {
    companion object {
        lateinit var application: AngApplication

        /** True once the splash has opened the home screen in this process. */
        @Volatile
        var hasLaunched = false
    }

    override fun onCreate() {
        super.onCreate()
        application = this
        MMKV.initialize(this)
        DeviceIdentifier.register(this)
    }
}
