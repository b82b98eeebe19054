/*
 * Lets the user change the account password. onCreate binds the three password fields, the submit
 * button and a loading mask, and pads the content below the status bar. A tap on submit runs
 * submitPassword, which checks the trimmed input locally and then sends the old and new password
 * to ApiService.editPassword on the IO dispatcher. While that request runs, openClick, the
 * disabled button and the visible mask block a second submit. A finally block resets all three
 * whatever the outcome.
 */
package com.belvetec.ang.ui

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.belvetec.ang.R
import com.belvetec.ang.network.ApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Changes the password of the bound email account (edit_password). */
class EditPasswordActivity : AppCompatActivity() {
    private lateinit var editPasswordContent: View
    /**
     * Layout padding, kept so each inset pass adds to it rather than to padding an earlier pass
     * already grew: a 16 px base and a 24 px bar give 40 px every time, not 64 px on the second
     * pass.
     */
    private var basePaddingTop = 0
    private lateinit var btnSubmit: View
    private lateinit var etOldPassword: EditText
    private lateinit var etPassword: EditText
    private lateinit var etPasswordConfirm: EditText
    private lateinit var loadingMask: View
    /**
     * False while a request is in flight; submitPassword returns early while it is false.
     */
    private var openClick = true
    /**
     * Kept so the next toast cancels this one first.
     */
    private var activeToast: Toast? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UiSystemBars.applyNodeListStyle(window)
        setContentView(R.layout.activity_edit_password)

        editPasswordContent = findViewById(R.id.editPasswordContent)
        basePaddingTop = editPasswordContent.paddingTop
        btnSubmit = findViewById(R.id.btnSubmit)
        etOldPassword = findViewById(R.id.etOldPassword)
        etPassword = findViewById(R.id.etPassword)
        etPasswordConfirm = findViewById(R.id.etPasswordConfirm)
        loadingMask = findViewById(R.id.editPasswordLoadingMask)

        ViewCompat.setOnApplyWindowInsetsListener(editPasswordContent) { v, insets ->
            val top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            v.setPadding(v.paddingStart, basePaddingTop + top, v.paddingEnd, v.paddingBottom)
            insets
        }
        // Asks for an inset dispatch now, so the padding is set before the first inset change
        // arrives.
        editPasswordContent.requestApplyInsets()
        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        btnSubmit.setOnClickListener { submitPassword() }
    }

    private fun submitPassword() {
        // Missing text becomes an empty string. Trimming means spaces around a password are never
        // sent, and a password of only spaces counts as empty.
        val oldPassword = etOldPassword.text?.toString()?.trim().orEmpty()
        val password = etPassword.text?.toString()?.trim().orEmpty()
        val passwordConfirm = etPasswordConfirm.text?.toString()?.trim().orEmpty()
        if (oldPassword.isEmpty()) {
            showToast("请输入原密码")
            return
        }
        // The match is checked before the length, so two different short passwords get the
        // mismatch message.
        if (password != passwordConfirm) {
            showToast("两次密码不一致")
            return
        }
        // Length is counted after trimming: " abcd1234 " counts 8 characters and passes.
        if (password.length < 8) {
            showToast("密码不能小于8位")
            return
        }
        // The guard comes after validation, so invalid input still gets its message while a
        // request is running.
        if (!openClick) return
        openClick = false
        btnSubmit.isEnabled = false
        loadingMask.isVisible = true

        lifecycleScope.launch {
            try {
                // Only the network call runs on IO; the rest of the coroutine resumes on the main
                // thread, where lifecycleScope launched it.
                val response = withContext(Dispatchers.IO) {
                    ApiService.editPassword(mapOf("old_password" to oldPassword, "password" to password))
                }
                // A non-200 code shows the server's msg, or a generic failure text when msg is
                // null, and keeps the screen open.
                if (response.code != 200) {
                    showToast(response.msg ?: "修改失败")
                    return@launch
                }
                showToast("密码修改成功")
                finish()
            } finally {
                openClick = true
                btnSubmit.isEnabled = true
                loadingMask.isVisible = false
            }
        }
    }

    private fun showToast(message: String) {
        // Cancelling first makes rapid messages replace each other instead of queueing.
        activeToast?.cancel()
        activeToast = Toast.makeText(this, message, Toast.LENGTH_SHORT).also { it.show() }
    }
}
