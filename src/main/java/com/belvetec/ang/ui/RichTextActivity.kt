/*
 * Shows one text page held on the server. The title comes from the "extra_title" extra and the
 * page key from "extra_key". loadContent sends that key to ApiService.richText on the IO
 * dispatcher and renders the "content" field as HTML. A missing extra becomes an empty string, and
 * that empty key is still sent.
 */
package com.belvetec.ang.ui

import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import com.belvetec.ang.R
import com.belvetec.ang.network.ApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Shows the rich_text page for `extra_key` (userAgreement, privacyPolicy, aboutUs) under `extra_title`. */
class RichTextActivity : AppCompatActivity() {
    private lateinit var richTextContent: View
    /**
     * Layout top padding; the inset listener adds the status bar height to it.
     */
    private var basePaddingTop = 0
    private lateinit var tvContent: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UiSystemBars.applyNodeListStyle(window)
        setContentView(R.layout.activity_rich_text)

        richTextContent = findViewById(R.id.richTextContent)
        basePaddingTop = richTextContent.paddingTop
        tvContent = findViewById(R.id.tvContent)
        findViewById<TextView>(R.id.tvTitle).text = intent.getStringExtra("extra_title").orEmpty()
        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }

        ViewCompat.setOnApplyWindowInsetsListener(richTextContent) { v, insets ->
            val top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            v.setPadding(v.paddingStart, basePaddingTop + top, v.paddingEnd, v.paddingBottom)
            insets
        }
        richTextContent.requestApplyInsets()
        loadContent(intent.getStringExtra("extra_key").orEmpty())
    }

    private fun loadContent(key: String) {
        lifecycleScope.launch {
            val response = withContext(Dispatchers.IO) { ApiService.richText(mapOf("key" to key)) }
            // On failure, a toast shows the server's msg or a generic text, and the content stays
            // empty.
            if (response.code != 200) {
                Toast.makeText(this@RichTextActivity, response.msg ?: "加载失败", Toast.LENGTH_SHORT).show()
                return@launch
            }
            // data must be an object; a missing or null content renders as nothing.
            val content = response.data?.takeIf { it.isJsonObject }?.asJsonObject
                ?.get("content")?.takeIf { !it.isJsonNull }?.asString.orEmpty()
            // Legacy mode separates block elements such as paragraphs with blank lines.
            tvContent.text = HtmlCompat.fromHtml(content, HtmlCompat.FROM_HTML_MODE_LEGACY)
        }
    }
}
