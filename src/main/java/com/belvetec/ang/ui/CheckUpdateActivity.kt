/*
 * A screen that shows the app version with the native library version and checks for updates. One
 * check runs automatically in onCreate with the saved pre-release preference, and another each
 * time the row is tapped, using the checkbox state. A found update opens a dialog offering the
 * download; otherwise a toast says the app is current.
 */
package com.belvetec.ang.ui

import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.belvetec.ang.R
import com.belvetec.ang.databinding.ActivityCheckUpdateBinding
import com.belvetec.ang.dto.CheckUpdateResult
import com.belvetec.ang.extension.toast
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.UpdateCheckerManager
import com.belvetec.ang.handler.V2RayNativeManager
import com.belvetec.ang.util.Utils
import kotlinx.coroutines.launch

class CheckUpdateActivity : BaseActivity() {
    private val binding by lazy { ActivityCheckUpdateBinding.inflate(layoutInflater) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentViewWithToolbar(binding.root, true, getString(R.string.update_check_for_update))

        binding.layoutCheckUpdate.setOnClickListener {
            // Uses the checkbox state, which matches the stored preference because every toggle is
            // saved.
            checkForUpdates(binding.checkPreRelease.isChecked)
        }
        // This listener is attached before the saved value is restored, so the isChecked
        // assignment below fires it and writes back the value just read.
        binding.checkPreRelease.setOnCheckedChangeListener { _, isChecked ->
            MmkvManager.encodeSettings("pref_check_update_pre_release", isChecked)
        }
        
        // Load saved preference
        val checkPreRelease = MmkvManager.decodeSettingsBool("pref_check_update_pre_release", false)
        binding.checkPreRelease.isChecked = checkPreRelease
        // A fixed version prefix followed by the native library version in parentheses.
        binding.tvVersion.text = "v1.3.0" + " (${V2RayNativeManager.getLibVersion()})"

        // Auto check on startup
        checkForUpdates(checkPreRelease)
    }

    private fun checkForUpdates(checkPreRelease: Boolean) {
        // Each call shows its own toast and loading indicator, so repeated taps launch separate
        // checks that each hide loading when they finish.
        toast(R.string.update_checking_for_update)
        showLoading()
        // lifecycleScope ties the check to this activity's lifecycle. The finally block hides
        // loading whether the check returns, throws or is cancelled.
        lifecycleScope.launch {
            try {
                val result = UpdateCheckerManager.checkForUpdate(checkPreRelease)
                if (result.hasUpdate) {
                    showUpdateDialog(result)
                } else {
                    toast(R.string.update_already_latest_version)
                }
            } finally {
                hideLoading()
            }
        }
    }

    /**
     * The update button opens downloadUrl only when it is non-null; either button closes the
     * dialog.
     */
    fun showUpdateDialog(updateResult: CheckUpdateResult) {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.update_new_version_found, updateResult.latestVersion))
            .setMessage(updateResult.releaseNotes)
            .setPositiveButton(R.string.update_now) { _, _ ->
                updateResult.downloadUrl?.let { Utils.openUri(this, it) }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
