/*
 * A status dialog built entirely in code. init assembles a scrollable vertical card holding a
 * spinner, a title, a detail paragraph and a close button. update fills in the title, picks the
 * explanatory copy, sets the title colour and shows or hides the spinner. show then sizes and dims
 * the window once it exists. update only touches views created in init, so it can be called before
 * or after show, and a touch outside the card never cancels the dialog.
 */
package com.belvetec.ang.ui

import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton

class CellularProgressDialog(context: Context) : Dialog(
    context,
    com.belvetec.ang.R.style.AndroidUpdateDialog
) {
    private val title: TextView
    private val detail: TextView
    private val progress: ProgressBar

    init {
        title = TextView(context).apply {
            textSize = 19f
            gravity = Gravity.CENTER
            setTextColor(Color.rgb(0, 141, 112))
            setTypeface(typeface, Typeface.BOLD)
            // A polite live region lets accessibility services announce each new title set by
            // update without interrupting current speech.
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        progress = ProgressBar(context).apply {
            indeterminateTintList = ColorStateList.valueOf(Color.rgb(18, 186, 150))
        }
        detail = TextView(context).apply {
            textSize = 13f
            setTextColor(Color.rgb(110, 130, 121))
        }
        val density = context.resources.displayMetrics.density
        // Converts dp to pixels by truncating, for example 24 at density 2.75 gives 66.
        fun scaled(value: Int) = (value * density).toInt()
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(scaled(24), scaled(28), scaled(24), scaled(24))
            setBackgroundResource(com.belvetec.ang.R.drawable.cellular_dialog_bg)
        }
        root.addView(progress, LinearLayout.LayoutParams(scaled(40), scaled(40)).apply {
            bottomMargin = scaled(20)
        })
        // -1 is MATCH_PARENT and -2 is WRAP_CONTENT; title and detail span the card width and grow
        // with their text.
        root.addView(title, LinearLayout.LayoutParams(-1, -2))
        detail.setPadding(0, scaled(18), 0, scaled(24))
        root.addView(detail, LinearLayout.LayoutParams(-1, -2))
        val confirm = AppCompatButton(context).apply {
            text = "关闭"
            isAllCaps = false
            setTextColor(Color.WHITE)
            setBackgroundResource(com.belvetec.ang.R.drawable.cellular_confirm_bg)
            backgroundTintList = null
            // The button only dismisses the dialog and triggers nothing else.
            setOnClickListener { dismiss() }
        }
        root.addView(confirm, LinearLayout.LayoutParams(-1, scaled(48)))
        // The ScrollView keeps the long detail text and the button reachable on short screens.
        setContentView(ScrollView(context).apply { addView(root) })
        setCanceledOnTouchOutside(false)
        // A transparent window background leaves only the root's own drawable visible as the card
        // shape.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    fun update(message: String, busy: Boolean, warning: Boolean) {
        title.text = message
        // The three resource comparisons are checked first, so those exact messages pick their own
        // copy whatever the flags say. Otherwise warning outranks busy: update(other, busy = true,
        // warning = true) gets the warning sentence.
        val copy = when {
            message == context.getString(com.belvetec.ang.R.string.cellular_probe_busy) ->
                "暂时无法开始检测，请稍后再试。当前连接未切换。"
            message == context.getString(com.belvetec.ang.R.string.cellular_network_lost) ->
                "手机流量连接已中断，请检查移动数据信号，或回首页重新连接。"
            message == context.getString(com.belvetec.ang.R.string.cellular_switch_failed) ->
                "本次连接未完成，请回首页重新连接，或换条线路再试。"
            warning -> "暂时无法使用手机流量连接，请确认已开启移动数据，或稍后再试。"
            busy -> "正在尝试用手机流量连接，请稍候。"
            else -> "当前连接已使用手机流量。"
        }
        // The same trailing lines follow the chosen sentence in every case.
        detail.text = "$copy\n使用期间会消耗手机流量。\n想切回 Wi-Fi？请到“我的 → 关于我们 → 网络设置”，选择“恢复系统默认网络”，再回首页重新连接。\n关闭此窗口不会断开连接，也不会停止切换。"
        // The colour is set on every call, so a later non-warning update restores the green title
        // after a warning.
        title.setTextColor(if (warning) Color.rgb(179, 93, 73) else Color.rgb(0, 141, 112))
        // GONE rather than INVISIBLE also collapses the spinner's 40dp box and its 20dp bottom
        // margin.
        progress.visibility = if (busy) View.VISIBLE else View.GONE
    }

    override fun show() {
        super.show()
        val density = context.resources.displayMetrics.density
        // This runs after super.show() so it sizes the live window. The width is the smaller of
        // 360dp and the screen width minus 48dp: at density 3 on a 1080px screen, min(1080, 936) =
        // 936px.
        window?.setLayout(
            minOf((360 * density).toInt(), context.resources.displayMetrics.widthPixels - (48 * density).toInt()),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        window?.setDimAmount(0.42f)
    }
}
