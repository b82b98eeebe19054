/*
 * Sends broadcasts restricted to this app's package. One action goes to the service and one to the
 * UI. Each broadcast carries an int key, a string content and, when given, a request_id extra. The
 * overloads differ only in the action and in whether request_id is added, and receivers such as
 * MainViewModel's filter on key and request_id.
 */
package com.belvetec.ang.util

import android.content.Context
import android.content.Intent

/** Broadcasts between the UI and the VPN service process, kept inside this app's package. */
object MessageUtil {
    private const val ACTION_SERVICE = "sulian.v2.com.action.service"
    private const val ACTION_UI = "sulian.v2.com.action.activity"

    fun sendMsg2Service(ctx: Context, what: Int, content: String) {
        sendMsg(ctx, ACTION_SERVICE, what, content, null)
    }

    fun sendMsg2Service(ctx: Context, what: Int, content: String, requestId: String) {
        sendMsg(ctx, ACTION_SERVICE, what, content, requestId)
    }

    fun sendMsg2UI(ctx: Context, what: Int, content: String) {
        sendMsg(ctx, ACTION_UI, what, content, null)
    }

    fun sendMsg2UI(ctx: Context, what: Int, content: String, requestId: String) {
        sendMsg(ctx, ACTION_UI, what, content, requestId)
    }

    private fun sendMsg(ctx: Context, action: String, what: Int, content: String, requestId: String?) {
        try {
            val intent = Intent(action).setPackage(ctx.packageName)
            intent.putExtra("key", what)
            intent.putExtra("content", content)
            requestId?.let { intent.putExtra("request_id", it) }
            ctx.sendBroadcast(intent)
        } catch (e: Exception) {
            android.util.Log.e("sulian.v2.com", "Failed to send message", e)
        }
    }
}
