/*
 * Overlays the window with a dim layer that has rounded holes over the current step's anchor and
 * action view, and places a message card just below or above the anchor. Assigning steps resets to
 * the first step. next advances or finishes, and render refreshes the texts and asks for a new
 * layout and drawing. onLayout then moves the card, and onDraw recuts the holes. Both work from
 * window coordinates taken relative to the overlay, so anchors must already be laid out when a
 * step is shown.
 */
package com.belvetec.ang.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A full-window guide: dims everything but the current step's anchor (and its action view), shows
 * the step's message with next/skip buttons, and calls onFinished after the last step or onSkipped
 * when skipped. Set up either through properties or through the setX() functions.
 */
class HomeGuideOverlayView(context: Context) : FrameLayout(context) {

    /**
     * cornerRadiusDp is in dp and is multiplied by density when the holes are drawn.
     */
    data class Step(
        val anchorView: View,
        val message: String,
        val actionView: View? = null,
        val cornerRadiusDp: Float = 8f
    )

    var steps: List<Step> = emptyList()
        /**
         * The JvmName keeps this setter's JVM signature from clashing with the setSteps function;
         * finalButtonText and onFinished need the same renaming.
         */
        @JvmName("assignSteps") set(value) {
            field = value
            /**
             * New steps always start from the first step.
             */
            index = 0
            render()
        }
    var finalButtonText: String = "完成"
        @JvmName("assignFinalButtonText") set(value) {
            field = value
            render()
        }
    var onFinished: (() -> Unit)? = null
        @JvmName("assignOnFinished") set
    var onSkipped: (() -> Unit)? = null
    /**
     * showSkipButton only changes through setShowSkipButton, which re-renders.
     */
    private var showSkipButton = true
    /**
     * index is the current step, and it moves only forward through next.
     */
    private var index = 0

    private val density = resources.displayMetrics.density
    private val dimPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#B3000000") }
    private val messageView = TextView(context).apply {
        setTextColor(Color.parseColor("#222222"))
        textSize = 15f
    }
    private val skipButton = TextView(context).apply {
        text = "跳过"
        setTextColor(Color.parseColor("#7E7E86"))
        textSize = 14f
        setPadding((12 * density).toInt(), (8 * density).toInt(), (12 * density).toInt(), (8 * density).toInt())
        // Skipping only calls onSkipped, which must remove the overlay itself.
        setOnClickListener { onSkipped?.invoke() }
    }
    private val nextButton = TextView(context).apply {
        setTextColor(Color.WHITE)
        textSize = 14f
        setBackgroundColor(Color.parseColor("#009D72"))
        setPadding((16 * density).toInt(), (8 * density).toInt(), (16 * density).toInt(), (8 * density).toInt())
        setOnClickListener { next() }
    }
    private val card = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(Color.WHITE)
        val pad = (16 * density).toInt()
        setPadding(pad, pad, pad, pad)
        addView(messageView)
        addView(LinearLayout(context).apply {
            gravity = Gravity.END
            addView(skipButton)
            addView(nextButton)
        }, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    init {
        // ViewGroups skip onDraw by default; without this line no dim layer would be drawn.
        setWillNotDraw(false)
        // Consumes touches so nothing under the overlay reacts while the guide is up.
        isClickable = true
        // The card keeps 24 dp from each side.
        val margin = (24 * density).toInt()
        addView(card, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            leftMargin = margin
            rightMargin = margin
        })
    }

    /**
     * setSteps goes through the property setter, so it also resets to the first step and renders.
     */
    fun setSteps(steps: List<Step>) {
        this.steps = steps
    }

    fun setShowSkipButton(show: Boolean) {
        showSkipButton = show
        render()
    }

    fun setFinalButtonText(text: String) {
        finalButtonText = text
    }

    fun setOnFinished(listener: () -> Unit) {
        onFinished = listener
    }

    private fun next() {
        // On the last step, or with no steps at all, next calls onFinished and stays where it is;
        // the overlay does not remove itself.
        if (index >= steps.size - 1) {
            onFinished?.invoke()
            return
        }
        index++
        render()
    }

    private fun render() {
        // With no steps, nothing on the card changes.
        val step = steps.getOrNull(index) ?: return
        messageView.text = step.message
        // Only the last step shows finalButtonText on the next button.
        nextButton.text = if (index == steps.size - 1) finalButtonText else "下一步"
        skipButton.visibility = if (showSkipButton) View.VISIBLE else View.GONE
        // requestLayout makes onLayout move the card to the new anchor, and invalidate makes
        // onDraw recut the holes.
        requestLayout()
        invalidate()
    }

    private fun rectOf(view: View, padding: Float): RectF {
        // Both positions are in window coordinates, and subtracting them gives the rectangle
        // inside the overlay. An overlay at (0, 72) and an anchor at (40, 300) give left 40 and
        // top 228.
        val own = IntArray(2).also { getLocationInWindow(it) }
        val pos = IntArray(2).also { view.getLocationInWindow(it) }
        val left = (pos[0] - own[0]).toFloat()
        val top = (pos[1] - own[1]).toFloat()
        // padding widens the rectangle on all four sides.
        return RectF(left - padding, top - padding, left + view.width + padding, top + view.height + padding)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        val step = steps.getOrNull(index) ?: return
        // The card sits below the anchor when it fits there, else above it.
        val anchor = rectOf(step.anchorView, 6 * density)
        // With density 3 and an anchor bottom of 418 (400 plus 18 px of padding), the gap is 36,
        // so below is 454. A 300 px card in a 2000 px overlay fits, since 754 ≤ 2000. Otherwise
        // the card goes above the anchor, clamped at 0.
        val gap = 12 * density
        val below = anchor.bottom + gap
        card.translationY = if (below + card.height <= height) below else (anchor.top - gap - card.height).coerceAtLeast(0f)
    }

    override fun onDraw(canvas: Canvas) {
        val step = steps.getOrNull(index)
        // The path starts as the whole view, and the holes are subtracted from it.
        val path = Path().apply { addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW) }
        if (step != null) {
            // The action view may lie inside the anchor, so the holes are cut one after another.
            val radius = step.cornerRadiusDp * density
            listOfNotNull(step.anchorView, step.actionView).forEach {
                path.op(Path().apply { addRoundRect(rectOf(it, 6 * density), radius, radius, Path.Direction.CW) }, Path.Op.DIFFERENCE)
            }
        }
        // With no current step the path has no holes, so the whole view is dimmed.
        canvas.drawPath(path, dimPaint)
    }
}
