package com.dorlarex.reader.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import com.dorlarex.reader.epd.EpdBridgeBackend
import com.dorlarex.reader.epd.UpdateQuality

/**
 * Draws page pictures on its own thread and posts them to the backend. Without a backend, jobs are
 * taken but nothing is drawn or posted.
 */
class PagePictures(private val backend: EpdBridgeBackend?) {

    private class Job(
        val pic: PageView.Picture,
        val rect: Rect,
        val quality: UpdateQuality,
        val darkClean: Rect?,
    )

    private val thread = HandlerThread("page-picture").apply { start() }
    private val handler = Handler(thread.looper)
    // Scratch bitmap the picture is drawn into, reused while its size still fits.
    private var shot: Bitmap? = null
    // Paints for light and dark pictures.
    private val paints = PageView.Paints(false) to PageView.Paints(true)
    private var pending: Job? = null
    private val lock = Any()
    // Bitmaps referenced by a queued or running job, with their reference counts. Releases of
    // pinned bitmaps are deferred until the last job referencing them finishes.
    private val pinned = HashMap<Bitmap, Int>()
    private val deferred = HashSet<Bitmap>()

    val available get() = backend != null

    /**
     * Submits one picture to be drawn and posted on the worker thread. A job still waiting
     * is replaced by this one.
     */
    fun post(pic: PageView.Picture, rect: Rect, quality: UpdateQuality, darkClean: Rect?) {
        val job = Job(pic, rect, quality, darkClean)
        synchronized(lock) {
            // A replaced job never runs, so its pin is dropped here.
            pending?.let { unpin(it.pic.bitmap) }
            pending = job
            // Each job holds its own pin, so a bitmap shared by two jobs is counted twice.
            job.pic.bitmap?.let { pinned[it] = (pinned[it] ?: 0) + 1 }
        }
        // Any runnable still queued is dropped. One runnable is enough, since each takes whatever
        // job is pending when it runs.
        handler.removeCallbacksAndMessages(null)
        handler.post {
            // Only the newest job runs.
            val j = synchronized(lock) { val p = pending; pending = null; p } ?: return@post
            try {
                run(j)
            } finally {
                // In finally, so a failed draw or post still unpins and lets a deferred recycle
                // happen.
                synchronized(lock) { unpin(j.pic.bitmap) }
            }
        }
    }

    /** Recycles [bm], or defers that while a queued or running job still references it. */
    fun release(bm: Bitmap) {
        // When the pin count is zero, the bitmap is recycled at once, outside the lock.
        synchronized(lock) { if ((pinned[bm] ?: 0) > 0) { deferred += bm; return } }
        bm.recycle()
    }

    private fun unpin(bm: Bitmap?) {
        if (bm == null) return
        val n = pinned[bm] ?: return
        if (n > 1) { pinned[bm] = n - 1; return }
        pinned.remove(bm)
        // A bitmap is recycled here only if release() asked for it while it was pinned.
        if (deferred.remove(bm)) bm.recycle()
    }

    private fun run(j: Job) {
        val backend = backend ?: return
        val t0 = SystemClock.elapsedRealtimeNanos()
        val pic = j.pic
        var bm = shot
        // The new bitmap is made before the old one is recycled.
        if (bm == null || bm.isRecycled || bm.width != pic.width || bm.height != pic.height) {
            bm = Bitmap.createBitmap(pic.width, pic.height, Bitmap.Config.ARGB_8888)
            shot?.recycle(); shot = bm
        }
        // If the picture cannot be drawn, the plain rectangle is posted instead.
        val ok = try { PageView.draw(Canvas(bm), pic, if (pic.dark) paints.second else paints.first); true }
            catch (e: Exception) { Log.w(TAG, "page picture not drawn: $e"); false }
        val drawn = SystemClock.elapsedRealtimeNanos()
        // The dark clean is requested before the picture itself.
        j.darkClean?.let { backend.requestUpdate(it, UpdateQuality.CLEAN) }
        val posted = if (ok) backend.requestUpdate(j.rect, j.quality, bm)
            else backend.requestUpdate(j.rect, j.quality)
        val t = SystemClock.elapsedRealtimeNanos()
        // Nanoseconds divided by 1000 give microseconds: 2,500,000 ns logs as 2500 us.
        Log.i(TAG, "page picture: drawn in ${(drawn - t0) / 1000} us, " +
            j.quality.name + (if (j.darkClean != null) " with its clean" else "") +
            " posted in ${(t - drawn) / 1000} us: $posted")
    }

    /** Stops the worker thread, drops the job still waiting and frees the scratch bitmap. */
    fun close() {
        handler.removeCallbacksAndMessages(null)
        // Freed on the worker, after any job already running.
        handler.post { shot?.recycle(); shot = null }
        // quitSafely lets a job already running finish.
        thread.quitSafely()
        synchronized(lock) { pending?.let { unpin(it.pic.bitmap) }; pending = null }
    }

    companion object {
        private const val TAG = "Reader/picture"
    }
}
