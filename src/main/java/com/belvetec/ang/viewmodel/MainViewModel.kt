/*
 * Links the main screen to the VPN service's real-ping reply over package-local broadcasts.
 * startListenBroadcast registers the receiver once on the application context.
 * testCurrentServerRealPing records a request id and sends key 6 to the service, and the receiver
 * posts a key-61 reply's content only when its request_id matches that id. invalidateRealPing
 * makes every later reply drop. onCleared unregisters the receiver, and asset setup runs on IO
 * inside the view-model scope.
 */
package com.belvetec.ang.viewmodel

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.AssetManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.util.MessageUtil
import com.belvetec.ang.util.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    val updateTestResultAction = MutableLiveData<String?>()

    // Only the service's key-61 reply to this id is posted; null drops every reply.
    @Volatile
    private var realPingRequestId: String? = null
    private var listening = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            if (intent?.getIntExtra("key", 0) != 61) return
            val requestId = intent.getStringExtra("request_id")
            if (requestId == null || requestId != realPingRequestId) return
            // Receivers registered without a handler run on the main thread, so value can be set
            // directly.
            updateTestResultAction.value = intent.getStringExtra("content")
        }
    }

    fun startListenBroadcast() {
        if (listening) return
        ContextCompat.registerReceiver(
            getApplication(),
            receiver,
            IntentFilter("sulian.v2.com.action.activity"),
            Utils.receiverFlags()
        )
        listening = true
    }

    fun initAssets(assets: AssetManager) {
        viewModelScope.launch(Dispatchers.IO) {
            SettingsManager.initAssets(getApplication(), assets)
        }
    }

    fun testCurrentServerRealPing(requestId: String) {
        // The id is stored before sending, so a quick reply can't arrive before it is expected.
        realPingRequestId = requestId
        MessageUtil.sendMsg2Service(getApplication(), 6, "", requestId)
    }

    fun invalidateRealPing() {
        realPingRequestId = null
    }

    override fun onCleared() {
        if (listening) runCatching { getApplication<Application>().unregisterReceiver(receiver) }
        listening = false
        super.onCleared()
    }
}
