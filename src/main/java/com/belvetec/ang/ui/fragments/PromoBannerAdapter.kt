/*
 * Feeds a ViewPager2 that seems endless when there are several banners, along with an extension
 * that animates a page change with a fixed duration. The host starts the pager at initialPosition,
 * and every bind maps its virtual position back onto the URL list. Bitmaps are loaded in the given
 * scope and written into the shared cache. Each holder keeps its pending load job, which is
 * cancelled on rebind and on recycle, so a late load cannot paint a view that now shows another
 * position.
 */
package com.belvetec.ang.ui.fragments

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.belvetec.ang.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The home promo banner: an endless pager over the banner URLs (virtual positions map to
 * position % real count). Images come from load on the IO dispatcher and are kept in cache; an
 * empty URL shows the placeholder.
 */
class PromoBannerAdapter(
    private val urls: List<String>,
    private val scope: CoroutineScope,
    private val cache: MutableMap<String, Bitmap>,
    private val load: (String) -> Bitmap?
) : RecyclerView.Adapter<PromoBannerAdapter.Holder>() {

    /**
     * job is the load in flight for this view, if any, so that a rebind or recycle can cancel it.
     */
    class Holder(val image: ImageView) : RecyclerView.ViewHolder(image) {
        var job: Job? = null
    }

    /**
     * realItemCount is the number of distinct banners, while getItemCount reports the virtual
     * count.
     */
    fun realItemCount(): Int = urls.size

    /** A position in the middle of the virtual range that shows the first banner. */
    fun initialPosition(): Int {
        // With zero or one banner there is no virtual range, so the pager starts at 0.
        if (urls.size <= 1) return 0
        val middle = Int.MAX_VALUE / 2
        // The middle is rounded down to a multiple of the banner count, so it maps to the first
        // banner. With 5 URLs, 1073741823 % 5 = 3, giving 1073741820, whose index is 0.
        return middle - middle % urls.size
    }

    /**
     * More than one banner gives Int.MAX_VALUE virtual pages; with zero or one banner the real
     * count is used.
     */
    override fun getItemCount(): Int = if (urls.size > 1) Int.MAX_VALUE else urls.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val image = ImageView(parent.context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            scaleType = ImageView.ScaleType.CENTER_CROP
            // The pager's inner RecyclerView takes a touch no page answers, so a page hands its tap to the pager.
            setOnClickListener { (parent.parent as ViewGroup).performClick() }
        }
        return Holder(image)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // Bind is only reached when the count is non-zero, so the modulo never divides by zero;
        // position 1073741821 with 5 URLs shows URL 1.
        val url = urls[position % urls.size]
        holder.job?.cancel()
        // A cache hit is shown at once and starts no job.
        val cached = cache[url]
        if (cached != null) {
            holder.image.setImageBitmap(cached)
            return
        }
        // The placeholder goes up first, so a reused view never keeps showing its previous banner
        // while the new one loads.
        holder.image.setImageResource(R.drawable.home_banner_placeholder)
        // A blank URL stays on the placeholder and nothing is loaded.
        if (url.isBlank()) return
        holder.job = scope.launch {
            // load runs on the IO dispatcher. A null result leaves the placeholder in place and
            // caches nothing.
            val bitmap = withContext(Dispatchers.IO) { load(url) } ?: return@launch
            // The bitmap is cached before it is shown, so later binds of the same URL hit the
            // cache.
            cache[url] = bitmap
            holder.image.setImageBitmap(bitmap)
        }
    }

    override fun onViewRecycled(holder: Holder) {
        // A recycled view cancels its pending load.
        holder.job?.cancel()
    }
}

/** Moves the pager to item with a scroll animation of the given length, through a fake drag. */
fun ViewPager2.setCurrentItemWithDuration(item: Int, durationMs: Long) {
    // distance is in pixels: the page width times the number of pages to move. For example, width
    // 1080 going from page 10 to page 11 gives 1080.
    val distance = width * (item - currentItem)
    // A zero distance, or a fake drag already under way, falls back to a plain animated
    // setCurrentItem.
    if (distance == 0 || isFakeDragging) {
        setCurrentItem(item, true)
        return
    }
    // dragged holds the pixels already applied, so each frame drags only the difference since the
    // last frame.
    var dragged = 0
    ValueAnimator.ofInt(0, distance).apply {
        duration = durationMs
        addUpdateListener {
            val value = it.animatedValue as Int
            // The offset is negated because a negative fake-drag offset moves toward the next
            // page. Values of 0, 300 and 700 drag by -300 and then -400.
            fakeDragBy(-(value - dragged).toFloat())
            dragged = value
        }
        addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                // The fake drag starts and ends with the animation; endFakeDrag lets the pager
                // settle on the nearest page.
                beginFakeDrag()
            }

            override fun onAnimationEnd(animation: Animator) {
                endFakeDrag()
            }
        })
        start()
    }
}
