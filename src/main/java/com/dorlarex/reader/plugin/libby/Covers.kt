package com.dorlarex.reader.plugin.libby

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import com.dorlarex.reader.ui.Design
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.ceil

/** Covers, served from the on-disk cache.
 *
 *  The decoded Bitmaps held in `kept` are capped and evicted least-recently-used.
 */
class Covers(ctx: Context) {
    private val dir = File(ctx.cacheDir, "libby-covers").apply { mkdirs() }
    private val appCtx = ctx.applicationContext
    private val slot = Design.dp(ctx, 44f)

    fun file(titleId: String) = File(dir, "${Regex("[^A-Za-z0-9_-]").replace(titleId, "_")}.img")

    /** Download covers we don't have yet, four at a time, waiting at most 12 seconds,
     *  then keep a decoded copy of the ones we have. A failed download only deletes
     *  its partial file. */
    fun fetch(titles: List<TitleInfo>) {
        val want = titles.filter { it.coverUrl.startsWith("https://") && !file(it.id).exists() }
            .distinctBy { it.id }.take(48)
        if (want.isNotEmpty()) {
            val pool = Executors.newFixedThreadPool(4)
            for (t in want) pool.execute {
                val out = file(t.id)
                // Download to a side file and rename after, so bitmap() never finds a half-written
                // cover under the real name.
                val tmp = File(out.path + ".part")
                try {
                    LibbyPlugin.http(appCtx).download(t.coverUrl, tmp) { _, _ -> }
                    if (!tmp.renameTo(out)) tmp.delete()
                } catch (_: Exception) {
                    tmp.delete()
                }
            }
            pool.shutdown()
            // Downloads still running after 12 seconds go on, but are not decoded by this call.
            pool.awaitTermination(12, TimeUnit.SECONDS)
        }
        // Put the ones we have into memory now.
        for (t in titles.distinctBy { it.id }.take(96)) bitmap(t.id)
    }

    fun bitmap(titleId: String): Bitmap? {
        kept[titleId]?.let { return it }
        synchronized(decoding) {
            kept[titleId]?.let { return it }
            // A cover that does not decode is remembered, so it is not decoded again.
            if (titleId in unreadable) return null
            val f = file(titleId)
            // A missing file is not marked unreadable, so it is tried again once it arrives.
            if (!f.exists()) return null
            return decode(f).also {
                if (it == null) unreadable.add(titleId) else kept.put(titleId, it)
            }
        }
    }

    private fun decode(f: File): Bitmap? {
        decodes.incrementAndGet()
        val b = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            .also { BitmapFactory.decodeFile(f.absolutePath, it) }
        // Scale so the cover still fills the slot in both directions.
        val scale = if (b.outWidth > 0 && b.outHeight > 0) // never up
            // With slot 132 px, a 600x900 cover gets scale 0.22, which is 132x198 and fills a 2:3
            // slot.
            minOf(1.0, maxOf(slot.toDouble() / b.outWidth, slot * 1.5 / b.outHeight))
        else 1.0
        // The small subtraction stops float noise such as 132.0000001 from rounding up to 133.
        val wantW = ceil(b.outWidth * scale - 1e-6).toInt()
        val wantH = ceil(b.outHeight * scale - 1e-6).toInt()
        var sample = 1
        // Largest power-of-two sample that still leaves at least the wanted size.
        while (scale < 1.0) {
            val next = sample * 2
            // For 600x900 wanting 132x198, sample goes 2, then 4 (150x225), then stops because 8
            // gives 75 wide.
            if (b.outWidth / next < wantW || b.outHeight / next < wantH) break
            sample = next
        }
        val raw = try {
            BitmapFactory.decodeFile(
                f.absolutePath,
                BitmapFactory.Options().apply {
                    inSampleSize = sample
                    // Covers are opaque, so this saves half the memory.
                    inPreferredConfig = Bitmap.Config.RGB_565
                },
            )
        } catch (_: Exception) {
            null
        } ?: return null
        if (scale >= 1.0 || raw.width <= wantW) return raw
        val small = try {
            Bitmap.createScaledBitmap(raw, wantW, wantH, true)
        } catch (_: Exception) {
            return raw
        }
        // createScaledBitmap can hand back the same object, which must not be recycled.
        if (small !== raw) raw.recycle()
        return small
    }

    companion object {
        /** An eighth of the heap, kept between 8 MB and 32 MB, shared by every screen. */
        private val kept = object : LruCache<String, Bitmap>(
            (Runtime.getRuntime().maxMemory() / 8).coerceIn(8L shl 20, 32L shl 20).toInt(),
        ) {
            override fun sizeOf(key: String, value: Bitmap) = value.byteCount
        }
        /**
         * In the companion, so one decode runs at a time across every instance.
         */
        private val decoding = Any()
        // Ids whose file would not decode.
        private val unreadable: MutableSet<String> = ConcurrentHashMap.newKeySet()

        /** Decodes since launch. */
        val decodes = AtomicInteger()

        /** Drop the decoded copies and forget which covers would not decode. */
        fun forget() {
            kept.evictAll()
            unreadable.clear()
        }
    }
}
