/*
 * Shows a FAQ as rows that expand to reveal their answers. onCreate renders whatever
 * ApiStorage.questionListCache holds right away. fetchQuestionList then asks
 * ApiService.questionList, and on a 200 answer with at least one question it stores the raw JSON
 * back in the cache and renders again. render rebuilds questionList from scratch, so the second
 * render replaces the cached rows. The companion object parses both the live data and the cached
 * text, and builds the launch intent that carries the index to open.
 */
package com.belvetec.ang.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.belvetec.ang.R
import com.belvetec.ang.network.ApiService
import com.belvetec.ang.network.ApiStorage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The FAQ: question_list as a list of questions, the one at the given index open. */
class QuestionActivity : AppCompatActivity() {
    private lateinit var questionContent: View
    private var basePaddingTop = 0
    private lateinit var questionList: LinearLayout
    private lateinit var emptyText: View
    /**
     * Index of the row whose answer starts visible; 0 when the intent lacks the extra. An index
     * past the end opens no row.
     */
    private var expandedIndex = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UiSystemBars.applyNodeListStyle(window)
        setContentView(R.layout.activity_question)

        questionContent = findViewById(R.id.questionContent)
        basePaddingTop = questionContent.paddingTop
        questionList = findViewById(R.id.questionList)
        emptyText = findViewById(R.id.emptyText)
        expandedIndex = intent.getIntExtra(EXTRA_EXPANDED_INDEX, 0)

        applyWindowInsets()
        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        // The cache is shown before the request returns. An empty or unparsable cache shows the
        // empty text until the response arrives.
        render(extractQuestionListFromCache(ApiStorage.questionListCache))
        fetchQuestionList()
    }

    private fun applyWindowInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(questionContent) { v, insets ->
            val top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            v.setPadding(v.paddingStart, basePaddingTop + top, v.paddingEnd, v.paddingBottom)
            insets
        }
        questionContent.requestApplyInsets()
    }

    private fun fetchQuestionList() {
        lifecycleScope.launch {
            val response = withContext(Dispatchers.IO) { ApiService.questionList() }
            // On failure, the cached rows, if any, stay on screen.
            if (response.code != 200) return@launch
            val list = extractQuestionList(response.data)
            // The cache is written only when the answer holds questions, as the Me tab does.
            if (list.isEmpty()) return@launch
            // Stored as the JSON text of data, which extractQuestionListFromCache parses back.
            ApiStorage.questionListCache = response.data?.toString()
            ApiStorage.questionListReady = true
            render(list)
        }
    }

    private fun render(items: List<QuestionItem>) {
        // Old rows are removed so a second render does not duplicate them.
        questionList.removeAllViews()
        items.forEachIndexed { index, item ->
            val row = layoutInflater.inflate(R.layout.item_question, questionList, false)
            val answer = row.findViewById<TextView>(R.id.tvQuestionAnswer)
            row.findViewById<TextView>(R.id.tvQuestionTitle).text = item.title
            answer.text = item.content
            // Each row toggles only its own answer, so several answers can be open at once.
            answer.isVisible = index == expandedIndex
            row.setOnClickListener { answer.isVisible = !answer.isVisible }
            questionList.addView(row)
        }
        emptyText.isVisible = items.isEmpty()
    }

    data class QuestionItem(val title: String, val content: String)

    companion object {
        private const val EXTRA_EXPANDED_INDEX = "expanded_index"

        fun createIntent(context: Context, expandedIndex: Int): Intent =
            Intent(context, QuestionActivity::class.java).putExtra(EXTRA_EXPANDED_INDEX, expandedIndex)

        /** question_list's data is an array of {title, content}; entries without a title are skipped. */
        fun extractQuestionList(data: JsonElement?): List<QuestionItem> {
            // Only a top-level array is read; an object or null gives an empty list.
            val array = data?.takeIf { it.isJsonArray }?.asJsonArray ?: return emptyList()
            return array.mapNotNull { element ->
                val obj = element.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
                // Missing keys and JSON nulls both read as empty strings.
                fun read(key: String) = obj.get(key)?.takeIf { !it.isJsonNull }?.asString.orEmpty()
                // A blank title drops the entry, but an empty content keeps it with an empty
                // answer.
                read("title").takeIf { it.isNotBlank() }?.let { QuestionItem(it, read("content")) }
            }
        }

        fun extractQuestionListFromCache(cache: String?): List<QuestionItem> {
            if (cache.isNullOrBlank()) return emptyList()
            // Malformed text makes parseString throw; runCatching turns that into an empty list.
            return runCatching { extractQuestionList(JsonParser.parseString(cache)) }.getOrDefault(emptyList())
        }
    }
}
