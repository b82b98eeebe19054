package com.belvetec.ang.ui.fragments

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.gson.JsonObject
import com.belvetec.ang.R
import com.belvetec.ang.databinding.FragmentHomeBinding
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HomeFragment : Fragment() {
    private companion object {
        private const val HOME_IMAGE_CACHE_DIR = "home_images"
        private const val NETWORK_TIMEOUT_MS = 5000
    }

    private var _binding: FragmentHomeBinding? = null

    private var flagJob: Job? = null
    private var lastFlagUrlLoaded: String? = null

    private fun loadFlag(url: String?) {
        val safeUrl = url?.trim().orEmpty()

        if (safeUrl.isBlank()) {
            // Cancel any pending fetch so a late result cannot replace the default flag.
            flagJob?.cancel()
            lastFlagUrlLoaded = null
            getBinding().ivServerFlag.setImageResource(R.drawable.flag_default)
            return
        }

        // A repeat of the URL already loading or shown is ignored. The failure path clears this
        // lock so the same URL can be retried.
        if (safeUrl == lastFlagUrlLoaded) return
        flagJob?.cancel()
        lastFlagUrlLoaded = safeUrl
        // Runs on the view lifecycle scope, so the fetch is cancelled when the view is destroyed.
        flagJob = viewLifecycleOwner.lifecycleScope.launch {
            val bitmap = withContext(Dispatchers.IO) { fetchBitmap(safeUrl) }
            // The binding is checked again because the view may have been torn down while the
            // fetch was on the IO thread.
            if (bitmap != null && _binding != null) {
                getBinding().ivServerFlag.setImageBitmap(bitmap.toCircularBitmap())
                return@launch
            }
            if (_binding != null) {
                // 加载失败，允许界面再次尝试读取并重置当前锁定的 URL
                lastFlagUrlLoaded = null
                getBinding().ivServerFlag.setImageResource(R.drawable.flag_default)
            }
        }
    }

    private fun fetchBitmap(url: String): Bitmap? {
        loadBitmapFromDisk(url)?.let { return it }

        val bitmap = fetchBitmapFromNetwork(url) ?: return null
        saveBitmapToDisk(url, bitmap)
        return bitmap
    }

    /**
     * 从网络下载首页图片数据。
     * 注释：仅在本地文件缓存目录不存在该图片时调用。
     * @param url 图片地址
     * @return 解码后的 Bitmap，失败时返回 null（外部保持默认图）
     */
    private fun fetchBitmapFromNetwork(url: String): Bitmap? {
        return runCatching {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = NETWORK_TIMEOUT_MS
            conn.readTimeout = NETWORK_TIMEOUT_MS
            conn.doInput = true
            // decodeStream returns null for a body that is not an image. runCatching turns
            // connection and timeout errors into null.
            val bm = conn.inputStream.use { BitmapFactory.decodeStream(it) }
            conn.disconnect()
            bm
        }.getOrNull()
    }

    private fun loadBitmapFromDisk(url: String): Bitmap? {
        val cacheFile = getHomeImageCacheFile(url) ?: return null
        if (!cacheFile.exists()) return null

        return runCatching { BitmapFactory.decodeFile(cacheFile.absolutePath) }
            .getOrNull()
            .also {
                if (it == null) {
                    // An unreadable cache file is removed so the next call downloads it again
                    // instead of failing every time.
                    cacheFile.delete()
                }
            }
    }

    private fun saveBitmapToDisk(url: String, bitmap: Bitmap) {
        val cacheFile = getHomeImageCacheFile(url) ?: return
        runCatching {
            cacheFile.parentFile?.mkdirs()
            cacheFile.outputStream().use { output ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
            }
        }
    }

    private fun getHomeImageCacheFile(url: String): File? {
        // Returns null when the fragment has no context, and then caching is skipped.
        val cacheDir = context?.cacheDir ?: return null
        // The MD5 hex of the URL is always 32 characters, so any URL maps to a valid, stable file
        // name.
        return File(cacheDir, "$HOME_IMAGE_CACHE_DIR/${url.md5()}.png")
    }

    private fun String.md5(): String {
        val bytes = MessageDigest.getInstance("MD5").digest(toByteArray())
        // "%02x" pads each of the 16 bytes to two digits, for example 0x0a becomes "0a".
        return bytes.joinToString("") { "%02x".format(it) }
    }


    private fun Bitmap.toCircularBitmap(): Bitmap {
        // Center crop to a square: a 120x80 bitmap gives size 80, x = 20 and y = 0.
        val size = minOf(width, height)
        val x = (width - size) / 2
        val y = (height - size) / 2
        val square = Bitmap.createBitmap(this, x, y, size, size)

        val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val rect = RectF(0f, 0f, size.toFloat(), size.toFloat())

        val path = Path().apply { addOval(rect, Path.Direction.CW) }
        canvas.run {
            save()
            // The oval clip is set before drawing so the corners stay transparent, and
            // save/restore keeps it from outlasting this draw.
            clipPath(path)
            drawBitmap(square, 0f, 0f, paint)
            restore()
        }

        return output
    }

    /**
     * 格式化延迟（现在只有状态，无数值）
     */
    private fun formatDelay(delay: Int?, isRunning: Boolean): String {
        return if (!isRunning) "未连接" else "连接检测"
    }

    private fun extractCouponCount(data: JsonObject): Int? {
        val keys = listOf("coupon_count", "coupon_num", "coupon_nums", "coupons_count")
        for (key in keys) {
            // The first present, non-null count key wins, and these keys are checked before
            // "coupons".
            val element = data.get(key)?.takeIf { !it.isJsonNull } ?: continue
            return element.asInt
        }
        val couponElement = data.get("coupons")?.takeIf { !it.isJsonNull }
        if (couponElement != null) {
            // An array counts its elements, while a primitive is read as the count itself.
            if (couponElement.isJsonArray) {
                return couponElement.asJsonArray.size()
            }
            if (couponElement.isJsonPrimitive) {
                return couponElement.asInt
            }
        }
        return null
    }

    private fun JsonObject.readString(vararg keys: String): String {
        for (key in keys) {
            val element = get(key)?.takeIf { !it.isJsonNull } ?: continue
            return element.asString ?: continue
        }
        return ""
    }

    private fun JsonObject.readDouble(vararg keys: String): Double {
        for (key in keys) {
            val element = get(key)?.takeIf { !it.isJsonNull } ?: continue
            // Values that cannot be read as a number are skipped. The result is 0.0 when no key
            // yields one.
            return element.runCatching { asDouble }.getOrNull() ?: continue
        }
        return 0.0
    }

    private fun JsonObject.readInt(vararg keys: String): Int {
        for (key in keys) {
            val element = get(key)?.takeIf { !it.isJsonNull } ?: continue
            return element.runCatching { asInt }.getOrNull() ?: continue
        }
        return 0
    }

    private fun JsonObject.readLong(vararg keys: String): Long {
        for (key in keys) {
            val element = get(key)?.takeIf { !it.isJsonNull } ?: continue
            // Falls back to parsing the string form, and yields 0 when no key is readable.
            return element.runCatching { asLong }.getOrNull()
                ?: element.runCatching { asString.toLong() }.getOrNull()
                ?: continue
        }
        return 0L
    }

    /**
     * Returns the first key's value as an Int, falling back to parsing its string form;
     * keys whose values can't be read are skipped.
     */
    private fun JsonObject.readIntOrNull(vararg keys: String): Int? {
        for (key in keys) {
            val element = get(key)?.takeIf { !it.isJsonNull } ?: continue
            return element.runCatching { asInt }.getOrNull()
                ?: element.runCatching { asString.toInt() }.getOrNull()
                ?: continue
        }
        return null
    }

    private fun formatRemainingTime(expiredAt: Long): String {
        if (expiredAt <= 0L) return "体验时间已过期"

        // Values below 1,000,000,000,000 are taken as seconds and others as milliseconds, so
        // 1,700,000,000 and 1,700,000,000,000 give the same instant.
        val expireTime = if (expiredAt < 1000000000000L) expiredAt * 1000 else expiredAt
        val remaining = expireTime - System.currentTimeMillis()

        if (remaining <= 0L) return "体验时间已过期"

        val minute = 60 * 1000L
        val hour = 60 * minute
        val day = 24 * hour

        // Under a minute shows a fixed text instead of "0分".
        if (remaining < minute) return "即将过期"

        // For 90,061,000 ms: 1 day, 1 hour, 1 minute, giving "1天1小时1分".
        val days = remaining / day
        val hours = (remaining % day) / hour
        val minutes = (remaining % hour) / minute

        return when {
            days > 0 -> "${days}天${hours}小时${minutes}分"
            hours > 0 -> "${hours}小时${minutes}分"
            else -> "${minutes}分"
        }
    }

    private fun formatDate(expiredAt: Long): String {
        if (expiredAt <= 0L) return "--/--/--"

        val expireTime = if (expiredAt < 1000000000000L) expiredAt * 1000 else expiredAt
        return SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(Date(expireTime))
    }

    /**
     * 格式化优惠券的有效期文案
     */
    private fun formatCouponExpireText(expiredAt: Long): String {
        if (expiredAt <= 0L) return ""
        val expireTime = if (expiredAt < 1000000000000L) expiredAt * 1000 else expiredAt
        val formatted = SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.getDefault()).format(Date(expireTime))
        return "有效期至：$formatted"
    }
}
