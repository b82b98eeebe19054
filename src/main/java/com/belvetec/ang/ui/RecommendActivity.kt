/*
 * Shows the user's invite link and lets the user copy or share it. inviteLink rebuilds the link
 * from the invite code and invite URL in ApiStorage on each call, so all three uses read the
 * currently stored values. When either part is missing, the text view shows a pending message.
 * Both buttons then show that message as a toast instead of acting.
 */
package com.belvetec.ang.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.belvetec.ang.R
import com.belvetec.ang.network.ApiStorage

/** The invite page: the user's invite link, to copy or to hand to the system share sheet. */
class RecommendActivity : AppCompatActivity() {
    /**
     * Kept so the next toast cancels this one first.
     */
    private var activeToast: Toast? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UiSystemBars.applyNodeListStyle(window)
        setContentView(R.layout.activity_recommend)

        val content = findViewById<View>(R.id.recommendContent)
        // Captured once, so every inset pass adds the status bar height to the layout padding
        // rather than to an already padded value.
        val basePaddingTop = content.paddingTop
        ViewCompat.setOnApplyWindowInsetsListener(content) { v, insets ->
            val statusBarTop = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            v.setPadding(v.paddingStart, basePaddingTop + statusBarTop, v.paddingEnd, v.paddingBottom)
            insets
        }
        content.requestApplyInsets()

        findViewById<TextView>(R.id.tvInviteLink).text = inviteLink() ?: getString(R.string.recommend_link_pending)
        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<View>(R.id.btnCopyInviteLink).setOnClickListener { copyInviteLink() }
        findViewById<View>(R.id.btnShareInvite).setOnClickListener { shareInviteLink() }
    }

    /** Built as TeamActivity builds it: the invite code appended directly to invite_url. */
    private fun inviteLink(): String? {
        val code = ApiStorage.getUserInviteCode().orEmpty().trim()
        val base = ApiStorage.getInviteUrl().orEmpty().trim()
        // Both parts are trimmed first, so whitespace-only values count as missing too. No
        // separator is inserted between base and code.
        if (code.isBlank() || base.isBlank()) return null
        return base + code
    }

    private fun copyInviteLink() {
        // showToast returns Unit, so this shows the toast and leaves the method in one step.
        val url = inviteLink() ?: return showToast(getString(R.string.recommend_link_pending))
        val clipboard = getSystemService(ClipboardManager::class.java)
        clipboard?.setPrimaryClip(ClipData.newPlainText("invite_url", url))
        showToast("推广链接已复制")
    }

    private fun shareInviteLink() {
        val url = inviteLink() ?: return showToast(getString(R.string.recommend_link_pending))
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, url)
        // The chooser shows the system picker each time rather than going straight to a remembered
        // app.
        startActivity(Intent.createChooser(send, getString(R.string.recommend_share)))
    }

    private fun showToast(message: String) {
        activeToast?.cancel()
        activeToast = Toast.makeText(this, message, Toast.LENGTH_SHORT).also { it.show() }
    }
}
