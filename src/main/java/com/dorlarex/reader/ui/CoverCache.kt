package com.dorlarex.reader.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import java.io.File

/**
 * Downsampled cover bitmaps, kept in an LRU cache sized by allocation, with a
 * budget of a quarter of the heap held between 16 and 96 MB.
 *
 * Bounds are read first and the image is decoded downsampled. A cached entry
 * is decoded again only when its file changed or a larger width needs a
 * smaller sample.
 */
object CoverCache {

    /**
     * A 512 MB heap gives 128 MB, held to 96 MB. A 48 MB heap gives 12 MB, raised to 16 MB.
     */
    private val budget = (Runtime.getRuntime().maxMemory() / 4)
        .coerceIn(16L * 1024 * 1024, 96L * 1024 * 1024).toInt()

    private val cache = object : LruCache<String, Entry>(budget) {
        // Size is counted in bytes, at least 1, matching the byte budget above.
        override fun sizeOf(key: String, value: Entry) = value.bitmap.allocationByteCount.coerceAtLeast(1)
    }

    private class Entry(val stamp: String, val w: Int, val h: Int, val sample: Int, val bitmap: Bitmap)

    /** Decodes performed. */
    @Volatile
    var decodes = 0
        private set

    /** [widthPx] is the width the caller draws this at. */
    fun get(file: File, widthPx: Int): Bitmap? {
        val size = file.length()
        // A missing or empty file returns null and is never cached.
        if (size <= 0) return null
        val key = file.path
        // The stamp catches a file replaced at the same path.
        val stamp = "${file.lastModified()}:$size"

        val hit = cache.get(key)
        // A cached sample no larger than this width needs is kept. An entry decoded for a wider
        // view also serves narrower ones.
        if (hit != null && hit.stamp == stamp && hit.sample <= sampleFor(hit.w, hit.h, widthPx)) {
            return hit.bitmap
        }

        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        // A file that cannot be read as an image has no usable bounds and is not decoded.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        val sample = sampleFor(bounds.outWidth, bounds.outHeight, widthPx)
        decodes++
        val bmp = BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: return null
        cache.put(key, Entry(stamp, bounds.outWidth, bounds.outHeight, sample, bmp))
        return bmp
    }

    /**
     * The largest power-of-two downsample that keeps the image at least
     * [widthPx] wide and one and a half times [widthPx] tall.
     */
    fun sampleFor(w: Int, h: Int, widthPx: Int): Int {
        if (widthPx <= 0) return 1
        val heightPx = widthPx * 3 / 2
        var sample = 1
        // For example, 1200x1800 at widthPx 300 (heightPx 450) gives sample 2 (600x900), then 4
        // (300x450). At 8 it would be 150 wide, so 4 is returned.
        while (w / (sample * 2) >= widthPx && h / (sample * 2) >= heightPx) sample *= 2
        return sample
    }

    fun clear() {
        cache.evictAll()
        decodes = 0
    }
}
