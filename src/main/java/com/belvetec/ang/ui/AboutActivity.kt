/*
 * Shows the about screen. It labels and colors the update status by comparing this build's version
 * code with the latest code stored in ApiStorage. Its rows open the FAQ, a rich-text page, the
 * cellular settings dialog or the update link. The guide row resets stored guide flags and returns
 * to the home tab. Views and the base top padding must be set before the insets listener runs.
 */
package com.belvetec.ang.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.belvetec.ang.BuildConfig
import com.belvetec.ang.R
import com.belvetec.ang.network.ApiStorage

class AboutActivity : AppCompatActivity() {

    private lateinit var aboutContent: View
    private lateinit var btnBack: View
    private lateinit var tvVersionValue: TextView
    private lateinit var tvUpdateStatus: TextView
    /**
     * Layout's own top padding, kept so each insets pass adds the status bar height to it instead
     * of stacking onto earlier padding.
     */
    private var basePaddingTop: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UiSystemBars.applyNodeListStyle(window)
        setContentView(R.layout.activity_about)

        aboutContent = findViewById(R.id.aboutContent)
        btnBack = findViewById(R.id.btnBack)
        tvVersionValue = findViewById(R.id.tvVersionValue)
        tvUpdateStatus = findViewById(R.id.tvUpdateStatus)
        basePaddingTop = aboutContent.paddingTop

        applyWindowInsets()
        btnBack.setOnClickListener { finish() }
        findViewById<View>(R.id.actionFaq).setOnClickListener {
            startActivity(QuestionActivity.createIntent(this, 0))
        }
        findViewById<View>(R.id.actionAboutUs).setOnClickListener {
            startActivity(
                Intent(this, RichTextActivity::class.java)
                    .putExtra("extra_title", "关于我们")
                    .putExtra("extra_key", "aboutUs")
            )
        }
        findViewById<View>(R.id.actionGuide).setOnClickListener {
            // Sets all three guide-shown flags back to false before leaving.
            ApiStorage.homeGuideShown = false
            ApiStorage.rewardGuideShown = false
            ApiStorage.buyGuideShown = false
            startActivity(
                Intent(this, HomeActivity::class.java)
                    .putExtra(HomeActivity.EXTRA_TARGET_TAB, "home")
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            )
            finish()
        }
        findViewById<View>(R.id.actionNetworkSettings).setOnClickListener { CellularSettingsDialog.show(this) }
        findViewById<View>(R.id.actionUpdate).setOnClickListener { openUpdateUrlIfNeeded() }
        renderVersionInfo()
    }

    private fun applyWindowInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(aboutContent) { v, insets ->
            val top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            v.setPadding(v.paddingStart, basePaddingTop + top, v.paddingEnd, v.paddingBottom)
            insets
        }
        // Triggers an insets pass now so the padding applies without waiting for a later change.
        aboutContent.requestApplyInsets()
    }

    private fun renderVersionInfo() {
        val latestVersionCode = ApiStorage.getAndroidVersion()
        tvVersionValue.text = BuildConfig.VERSION_NAME
        // With a stored latest code of 12 and a build code of 11, the new-version text shows; 11
        // or lower shows the up-to-date text.
        tvUpdateStatus.text = if (hasNewVersion(latestVersionCode)) "有新版本" else "已是最新版本"
        tvUpdateStatus.setTextColor(if (hasNewVersion(latestVersionCode)) 0xFF12BA96.toInt() else 0xFF767676.toInt())
    }

    private fun openUpdateUrlIfNeeded() {
        // The default argument reads the stored version again, so this uses the current value, not
        // the one rendered in onCreate.
        if (!hasNewVersion()) {
            Toast.makeText(this, "已是最新版本", Toast.LENGTH_SHORT).show()
            return
        }
        val url = ApiStorage.androidUpdate.orEmpty()
        if (url.isBlank()) {
            Toast.makeText(this, "更新地址未配置", Toast.LENGTH_SHORT).show()
            return
        }
        // A failure to start the view intent, such as no app handling the URL, becomes a toast
        // instead of a crash.
        runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }.onFailure {
            Toast.makeText(this, "无法打开更新地址", Toast.LENGTH_SHORT).show()
        }
    }

    private fun hasNewVersion(latestVersionCode: Int = ApiStorage.getAndroidVersion()): Boolean {
        // Equal to this build's version code counts as current; a higher one counts as new.
        return latestVersionCode > BuildConfig.VERSION_CODE
    }
}
