/*
 * A fresh network settings dialog is built each time show is called, with every view tied to
 * CellularFallback state and the MMKV setting. The switch stores the auto-switch preference and,
 * when turned off, calls restoreDefault and rewrites the status line. The restore button calls
 * restoreDefault unconditionally, then dismisses and shows a toast. The status line reads
 * selectedHandle only once, while building; after that only the switch changes it.
 */
package com.belvetec.ang.ui

import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.SwitchCompat
import com.belvetec.ang.handler.MmkvManager

object CellularSettingsDialog {
    fun show(context: Context) {
        // lateinit lets the switch listener, which is created before statusView is added to the
        // layout, refer to it; it is assigned before the dialog is shown, so no toggle can reach
        // it unset.
        lateinit var statusView: TextView
        val dialog = Dialog(context, com.belvetec.ang.R.style.AndroidUpdateDialog)
        val density = context.resources.displayMetrics.density
        fun dp(value: Int) = (value * density).toInt()
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(24), dp(24), dp(24))
            setBackgroundResource(com.belvetec.ang.R.drawable.cellular_dialog_bg)
        }
        // A nonzero selectedHandle is shown as cellular in use for this connection; zero means the
        // system picks the network.
        fun statusText() = if (com.belvetec.ang.network.CellularFallback.selectedHandle != 0L) {
            "当前连接：手机流量（本次连接）"
        } else {
            "当前连接：由手机选择 Wi-Fi 或移动网络"
        }
        statusView = TextView(context).apply {
            textSize = 14f
            text = statusText()
            setTextColor(Color.rgb(110, 130, 121))
        }
        content.addView(TextView(context).apply {
            text = "网络设置"
            textSize = 20f
            setTextColor(Color.rgb(0, 141, 112))
        })
        content.addView(SwitchCompat(context).apply {
            text = "允许自动切换移动网络"
            // isChecked is assigned before the listener is attached, so setting the initial state
            // neither writes the setting nor calls restoreDefault.
            isChecked = com.belvetec.ang.network.CellularFallback.enabled()
            // The first matching state set wins: checked gets the green thumb, and the empty set
            // matches every other state, giving the grey thumb.
            thumbTintList = ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                intArrayOf(Color.rgb(18, 186, 150), Color.rgb(181, 200, 193))
            )
            setPadding(0, dp(18), 0, dp(18))
            setOnCheckedChangeListener { _, checked ->
                MmkvManager.encodeSettings(com.belvetec.ang.network.CellularFallback.SETTING, checked)
                if (!checked) {
                    // Read before restoreDefault runs, so the message describes the state as it
                    // was before restoring.
                    val selectedCellular = com.belvetec.ang.network.CellularFallback.selectedHandle != 0L
                    com.belvetec.ang.network.CellularFallback.restoreDefault(context)
                    statusView.text = if (selectedCellular) {
                        "已断开连接。请回首页重新连接，手机会优先使用可用的 Wi-Fi。"
                    } else {
                        "已关闭自动切换，当前连接不受影响"
                    }
                }
            }
        }, LinearLayout.LayoutParams(-1, -2))
        content.addView(statusView, LinearLayout.LayoutParams(-1, -2))
        content.addView(TextView(context).apply {
            text = "上方开关只决定以后是否自动尝试手机流量，不代表当前网络。手动选择一次手机流量，不会打开此开关。\n开启后，仅在您点击“连接检测”且 Wi-Fi 线路检测失败时自动尝试，会消耗手机流量。\n想结束本次手机流量连接，请点击“恢复系统默认网络”，再回首页重新连接。关闭自动切换时，如果正在使用手机流量，当前连接也会断开。"
            textSize = 13f
            setPadding(0, dp(16), 0, dp(16))
            setTextColor(Color.rgb(110, 130, 121))
        })
        content.addView(AppCompatButton(context).apply {
            text = "恢复系统默认网络"
            isAllCaps = false
            setTextColor(Color.WHITE)
            setBackgroundResource(com.belvetec.ang.R.drawable.cellular_confirm_bg)
            backgroundTintList = null
            setOnClickListener {
                // Runs whatever the switch state and whether or not cellular was selected, and
                // leaves the stored preference unchanged.
                com.belvetec.ang.network.CellularFallback.restoreDefault(context)
                dialog.dismiss()
                Toast.makeText(context, "请回首页重新连接，手机会优先使用可用的 Wi-Fi", Toast.LENGTH_LONG).show()
            }
        }, LinearLayout.LayoutParams(-1, dp(48)))
        content.addView(AppCompatButton(context).apply {
            text = "关闭"
            isAllCaps = false
            setTextColor(Color.rgb(0, 141, 112))
            setBackgroundResource(com.belvetec.ang.R.drawable.cellular_cancel_bg)
            backgroundTintList = null
            setOnClickListener { dialog.dismiss() }
        }, LinearLayout.LayoutParams(-1, dp(48)).apply { topMargin = dp(12) })
        dialog.setContentView(ScrollView(context).apply {
            addView(content)
        })
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Shown before setLayout so the size applies to the live window, using the same width rule
        // as CellularProgressDialog: min(360dp, screen width minus 48dp).
        dialog.show()
        dialog.window?.setLayout(
            minOf(dp(360), context.resources.displayMetrics.widthPixels - dp(48)),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }
}
