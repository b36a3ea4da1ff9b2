package com.dorlarex.reader.epd

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Display
import android.view.Surface
import android.view.WindowManager
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel

/**
 * Direct-panel backend. The reader asks a privileged display daemon to update specific panel
 * regions after the renderer has produced the logical-frame bitmap.
 */
class EpdBridgeBackend(context: Context) : DeviceBackend {
    private val appCtx = context.applicationContext
    /**
     * Device-protected storage is usable before the user unlocks the device. The ring, pad_rect
     * and page files all live in this directory.
     */
    private val dir: File = appCtx.createDeviceProtectedStorageContext().filesDir.also { it.mkdirs() }
    private val padRect: File = File(dir, "pad_rect")
    // Update ring shared with the display daemon: a header followed by fixed-size request slots.
    private val ringFile: File = File(dir, "epd_ring")
    private var ring: MappedByteBuffer? = null
    private var raf: RandomAccessFile? = null
    /**
     * Resumed from the ring head on open and bumped once per record, so it normally tracks the
     * head.
     */
    private var seq = 0
    private val main: Handler = Handler(Looper.getMainLooper())
    /** Whether the display daemon binary is installed. */
    private val daemonInstalled = File("/system/bin/epdbridge").exists()
    /**
     * Ordered as (short side, long side), the panel's natural portrait size whatever the current
     * rotation.
     */
    private val panel: Pair<Int, Int>
    // Cached display, read for the current rotation.
    private val display: Display? = try { context.display } catch (e: Exception) { null }
    // Serialises ring writes: the slot, seq and head must be updated together.
    private val lock = Any()
    /** Last geometry written to pad_rect, null while we don't own it. */
    private var claimed: Rect? = null

    /** Set once the daemon has drained the ring up to our head. */
    @Volatile private var daemonAnswered = false
    private var requestsPosted = 0

    /** Keeps the claimed writing surface fresh every 10 s while it is held. */
    private val keepFresh = object : Runnable {
        override fun run() {
            val r = claimed ?: return
            try {
                // Touch the file's mtime; rewrite it if it has gone.
                if (padRect.exists()) padRect.setLastModified(System.currentTimeMillis())
                else write(r)
            } catch (_: Exception) {}
            // The drain check only runs on this 10 s tick, so it only happens while a surface is
            // claimed.
            checkStillDraining()
            main.postDelayed(this, 10_000L)
        }
    }

    init {
        openRing()
        val metrics = try {
            // maximumWindowMetrics gives the full panel; fall back to the display metrics.
            val bounds = context.getSystemService(WindowManager::class.java)
                ?.maximumWindowMetrics?.bounds
            if (bounds != null && !bounds.isEmpty) bounds.width() to bounds.height()
            else context.resources.displayMetrics.let { it.widthPixels to it.heightPixels }
        } catch (e: Exception) {
            context.resources.displayMetrics.let { it.widthPixels to it.heightPixels }
        }
        // For example, 1872x1404 reported in landscape becomes 1404 to 1872.
        panel = minOf(metrics.first, metrics.second) to maxOf(metrics.first, metrics.second)
    }

    /** The ring is mapped and the daemon is installed. */
    override val fastPathAvailable: Boolean
        get() = ring != null && daemonInstalled

    /** The daemon has drained our requests. */
    override val fastPathConfirmed: Boolean
        get() = daemonAnswered

    override val describe: String
        get() = when {
            !daemonInstalled -> "Standard drawing, no display daemon"
            ring == null     -> "Standard drawing, daemon refused"
            daemonAnswered   -> "Direct to panel"
            else             -> "Panel, not confirmed"
        }

    private fun openRing() {
        var f: RandomAccessFile? = null
        try {
            f = RandomAccessFile(ringFile, "rw")
            // Grows or trims the file to exactly one ring, so the mapping below never runs past
            // the end.
            f.setLength(RING_BYTES.toLong())
            val m = f.channel.map(FileChannel.MapMode.READ_WRITE, 0, RING_BYTES.toLong())
            m.order(java.nio.ByteOrder.LITTLE_ENDIAN)
            // A ring without our magic is reset to an empty header.
            val magic = m.getInt(OFF_MAGIC)
            val fresh = magic != MAGIC
            if (fresh) {
                // Zeroing every byte resets head, tail and all slots together, so a stale head can
                // never survive a reset.
                for (i in 0 until RING_BYTES) m.put(i, 0)
                m.putInt(OFF_MAGIC, MAGIC)
                m.putInt(OFF_VERSION, 1)
            }
            // Keeps sequence numbers running on from an existing ring instead of restarting at
            // zero.
            seq = m.getInt(OFF_HEAD)
            raf = f; ring = m
        } catch (e: Exception) {
            Log.w(TAG, "update ring unavailable, falling back to ordinary drawing: ${e.message}")
            try { f?.close() } catch (_: Exception) {}
            ring = null
        }
    }

    /** Queue one rotation-adjusted reader region after the caller has ensured it is visible. */
    override fun requestUpdate(rect: Rect, quality: UpdateQuality): Boolean {
        val (wv, fl) = waveFor(quality, darkPages)
        // Light pages only: on dark pages TURN maps to GLD16, so turns are not guarded.
        val textGuard = (quality == UpdateQuality.TEXT || quality == UpdateQuality.TURN) && wv == WAVE_GC16
        return post(rect, wv, fl, textGuard)
    }

    /**
     * Like [requestUpdate], plus the bitmap that paints that region, handed to the daemon as
     * a page picture. A bitmap it cannot use (wrong size, wrong pixel format, rotated view,
     * region beyond 16-bit geometry) falls back to the plain update.
     */
    fun requestUpdate(rect: Rect, quality: UpdateQuality, picture: Bitmap?): Boolean {
        val rot = try { display?.rotation ?: Surface.ROTATION_0 } catch (e: Exception) { Surface.ROTATION_0 }
        val pictureOk = picture != null && !picture.isRecycled
            && picture.config == Bitmap.Config.ARGB_8888
            && picture.width == rect.width() && picture.height == rect.height()
            && rot == Surface.ROTATION_0                   // pictures only in panel orientation
            // The wire format only has room for 16 bits of geometry.
            && rect.left >= 0 && rect.top >= 0
            && rect.right <= 0xffff && rect.bottom <= 0xffff
        // The update still goes out, just without the picture.
        if (!pictureOk) return requestUpdate(rect, quality)
        val (wv, fl) = waveFor(quality, darkPages)
        val textGuard = (quality == UpdateQuality.TEXT || quality == UpdateQuality.TURN) && wv == WAVE_GC16
        return post(rect, wv, fl, textGuard, picture)
    }

    /**
     * Requests one explicit panel wave without reapplying the reader's text, turn, or reset
     * policy.
     */
    fun requestWave(rect: Rect, wave: Int, full: Boolean = false): Boolean =
        post(rect, wave, if (full) FLAG_FLASH else 0, textGuard = false)

    /** Like [requestWave], but carries exact update flags (low byte only). */
    fun requestWave(rect: Rect, wave: Int, flags: Int): Boolean =
        post(rect, wave, flags and 255, textGuard = false)

    /** Queue one request on the ring, mapped to panel coordinates. */
    private fun post(
        rect: Rect,
        wave: Int,
        flags: Int,
        textGuard: Boolean,
        picture: Bitmap? = null
    ): Boolean = synchronized(lock) {
        val buf = ring ?: return false
        if (rect.isEmpty) return false
        // Only post while one of our screens is in the foreground.
        if (!InFront.any) return false
        val rot = try { display?.rotation ?: Surface.ROTATION_0 } catch (e: Exception) { Surface.ROTATION_0 }
        val r = toPanel(rect, rot, panel.first, panel.second)
        val x = r.left.coerceAtLeast(0)
        val y = r.top.coerceAtLeast(0)
        // Clamping x and y at 0 also shortens the width. For example, left -10 and right 100 give
        // x 0 and w 100. The width never drops below 1.
        val w = (r.right - x).coerceIn(1, 0xFFFF)
        val h = (r.bottom - y).coerceIn(1, 0xFFFF)
        // Checked after clamping because toShort would silently wrap any larger offset.
        if (x > 0xFFFF || y > 0xFFFF) return false
        val (wv, fl) = when {
            // The test runs on panel coordinates against the panel size, after rotation.
            textGuard && wouldFlash(x, y, w, h, panel.first, panel.second) -> {
                // A near full-panel text update: dark pages flash it with GLD16; on light
                // pages only a picture update goes ahead.
                if (!darkPages && picture == null) return false
                // On light pages a picture update keeps the caller's wave and flags.
                if (darkPages) WAVE_GLD16 to FLAG_FLASH else wave to flags
            }
            else -> wave to flags
        }
        val okFlags = if (picture != null) {
            // The retry has no picture. A guarded near-full update on a light page is therefore
            // dropped by the retry, not posted.
            if (!writePicture(x, y, w, h, picture)) return post(rect, wave, flags, textGuard)
            fl or FLAG_PICTURE
        } else fl
        return write(buf, x, y, w, h, wv, okFlags)
    }

    /**
     * Write the page picture for this request: a 16-byte header ("EPDP", version, x, y, w, h)
     * followed by the ARGB_8888 pixels.
     */
    private fun writePicture(x: Int, y: Int, w: Int, h: Int, pic: Bitmap): Boolean {
        return try {
            // Write a temp file then rename, so the daemon never sees a half-written page.
            val tmp = File(dir, "epd_page.tmp")
            val out = File(dir, "epd_page")
            // 4L keeps the size in Long, so a large region cannot overflow Int. For example,
            // 100x50 gives 100*4*50+16 = 20016 bytes.
            val len = w * 4L * h + PICTURE_HEADER
            RandomAccessFile(tmp, "rw").use { f ->
                f.setLength(len)
                val m = f.channel.map(FileChannel.MapMode.READ_WRITE, 0, len)
                    .order(java.nio.ByteOrder.LITTLE_ENDIAN)
                m.put(0, 'E'.code.toByte()); m.put(1, 'P'.code.toByte())
                m.put(2, 'D'.code.toByte()); m.put(3, 'P'.code.toByte())
                m.putInt(4, 1)
                // Values up to 0xFFFF keep their bit pattern in a short, and post has already
                // checked that bound.
                m.putShort(8, x.toShort()); m.putShort(10, y.toShort())
                m.putShort(12, w.toShort()); m.putShort(14, h.toShort())
                // copyPixelsToBuffer writes from the buffer's position, so the pixels land right
                // after the header.
                m.position(PICTURE_HEADER)
                pic.copyPixelsToBuffer(m)
            }
            // A failed rename returns false, which makes post fall back to a plain update.
            tmp.renameTo(out)
        } catch (e: Exception) {
            Log.w(TAG, "page picture not written: ${e.message}")
            false
        }
    }

    /** Post a turn hint record (no region, FLAG_TURN) while one of our screens is in front. */
    override fun turnHint(): Boolean = synchronized(lock) {
        val buf = ring ?: return false
        if (!InFront.any) return false
        // A turn hint carries no geometry and no wave, only FLAG_TURN (8).
        return write(buf, 0, 0, 0, 0, 0, FLAG_TURN and 255)
    }

    private fun write(buf: ByteBuffer, x: Int, y: Int, w: Int, h: Int, wv: Int, fl: Int): Boolean {
        return try {
            val head = buf.getInt(OFF_HEAD)
            // A full ring would overwrite slots the daemon has not read yet, so the request is
            // dropped instead.
            if (head - buf.getInt(OFF_TAIL_SEEN) >= RING_SLOTS) return false
            // The mask equals head mod 256 only while RING_SLOTS is a power of two. For example,
            // head 257 uses slot 1.
            val o = OFF_SLOTS + (head and (RING_SLOTS - 1)) * SLOT_BYTES
            buf.putShort(o, x.toShort())
            buf.putShort(o + 2, y.toShort())
            buf.putShort(o + 4, w.toShort())
            buf.putShort(o + 6, h.toShort())
            buf.put(o + 8, wv.toByte())
            buf.put(o + 9, fl.toByte())
            // Sequence numbers are 16 bits and wrap after 65535.
            buf.putShort(o + 10, (++seq).toShort())
            // Publish the slot before the head advances, so the daemon never reads a
            // half-written record.
            java.lang.invoke.VarHandle.releaseFence()
            // The head keeps growing past the slot count. Even after Int overflow, the mask still
            // picks the right slot from the low bits.
            buf.putInt(OFF_HEAD, head + 1)
            requestsPosted++
            if (!daemonAnswered) main.postDelayed({ checkAnswered() }, 400)
            true
        } catch (e: Exception) {
            Log.w(TAG, "update request dropped: ${e.message}")
            false
        }
    }

    private fun checkAnswered() {
        val buf = ring ?: return
        try {
            // The daemon has caught up only when its tail equals our head, meaning every posted
            // request was drained.
            if (buf.getInt(OFF_TAIL_SEEN) == buf.getInt(OFF_HEAD)) {
                daemonAnswered = true
                Log.i(TAG, "display daemon acknowledged the update ring")
            }
        } catch (_: Exception) {}
    }

    /** If the daemon has fallen behind the head after having answered, stop trusting it. */
    private fun checkStillDraining() {
        val buf = ring ?: return
        try {
            // This only ever revokes confirmation; a later write schedules checkAnswered again.
            if (buf.getInt(OFF_TAIL_SEEN) != buf.getInt(OFF_HEAD) && daemonAnswered) {
                daemonAnswered = false
                Log.w(TAG, "display daemon stopped draining the ring, drawing ink here instead")
            }
        } catch (_: Exception) {}
    }

    /**
     * Claim the region we write ink into and hold it, renewing it every 10 s until it is
     * released.
     */
    override fun claimWritingSurface(screenRect: Rect) {
        if (screenRect.isEmpty) { releaseWritingSurface(); return }
        // Rect equality compares coordinates, so a same-sized re-claim does not rewrite the file
        // or reset the timer.
        if (claimed == screenRect) return   // same region already claimed
        // A copy, so the caller can change its rect later without altering the claim.
        claimed = Rect(screenRect)
        write(screenRect)
        main.removeCallbacks(keepFresh)
        // The callback is removed first, so only one renewal loop runs at a time.
        main.postDelayed(keepFresh, 10_000)
    }

    override fun releaseWritingSurface() {
        claimed = null
        main.removeCallbacks(keepFresh)
        // Removing the file releases the surface.
        try { padRect.delete() } catch (_: Exception) {}
    }

    /** Full teardown: drop the surface first, then the mapping. */
    override fun close() {
        if (claimed != null) releaseWritingSurface()
        // With ring null, every later post and turn hint returns false.
        ring = null
        raf?.let { try { it.close() } catch (e: Exception) { Log.w(TAG, "update ring close failed: ${e.message}") } }
        raf = null
    }

    private fun write(r: Rect) {
        // The region is written as "left top right bottom" in screen coordinates, without the
        // panel rotation that post applies.
        try { padRect.writeText("${r.left} ${r.top} ${r.right} ${r.bottom}\n") }
        catch (e: Exception) { Log.w(TAG, "pad_rect write failed: $e") }
    }

    companion object {
        private const val TAG = "Reader/epd"
        /** Framework waveform ids. */
        const val WAVE_GC16 = 2
        const val WAVE_GLD16 = 6
        // "EPDR", 3088 bytes: 16-byte header, 256 x 12-byte slots.
        const val RING_BYTES = 3088
        /**
         * An existing ring must start with this int, read little-endian, or openRing resets it.
         */
        private const val MAGIC = 0x52445045
        private const val OFF_MAGIC = 0
        private const val OFF_VERSION = 4
        private const val OFF_HEAD = 8
        private const val OFF_TAIL_SEEN = 12
        private const val OFF_SLOTS = 16
        private const val SLOT_BYTES = 12
        /**
         * The layout must add up: 16 + 256 * 12 = 3088 = RING_BYTES.
         */
        private const val RING_SLOTS = 256
        // Header size of the epd_page picture file.
        const val PICTURE_HEADER = 16
        // Update flags, one byte per request.
        const val FLAG_FLASH = 1
        const val FLAG_DARK_CLEAN = 4
        const val FLAG_TURN = 8
        const val FLAG_PICTURE = 16
        const val FLAG_RESET = 32
        const val FLAG_STEADY = 64

        /** Dark-page presentation, shared by every backend instance. */
        @JvmStatic
        @Volatile
        var darkPages = false

        /**
         * The wave and flag byte for one request. Dark pages clean and reset with GC16 and
         * the dark-clean flag, and turn with a GLD16 flash.
         */
        fun waveFor(q: UpdateQuality, dark: Boolean): Pair<Int, Int> {
            if (dark && q == UpdateQuality.CLEAN) return WAVE_GC16 to FLAG_DARK_CLEAN
            if (dark && q == UpdateQuality.TURN)  return WAVE_GLD16 to FLAG_FLASH
            if (dark && q == UpdateQuality.RESET) return WAVE_GC16 to FLAG_DARK_CLEAN
            // Light-page RESET is the only request that sets FLAG_RESET.
            if (q == UpdateQuality.RESET) return WAVE_GC16 to (FLAG_FLASH or FLAG_RESET)
            // For example, FAST gives wave 4 with no flags, TEXT gives GC16 with no flags, and
            // light CLEAN gives GC16 with FLAG_FLASH.
            return getWave(q).toInt() to (if (q == UpdateQuality.CLEAN || q == UpdateQuality.FLASH) FLAG_FLASH else 0)
        }

        /** True when the region covers at least 90% of the panel in both directions. */
        fun wouldFlash(
            x: Int, y: Int, w: Int, h: Int,
            panelW: Int, panelH: Int
        ): Boolean {
            // A region starting outside the panel, or a panel of zero size, never counts as a
            // flash.
            if (panelW <= 0 || panelH <= 0 || x >= panelW || y >= panelH) return false
            val iw = minOf(x + w, panelW) - x
            val ih = minOf(y + h, panelH) - y
            // Integer division: a 1404 px side needs at least 1263 px covered.
            return iw >= panelW * 9 / 10 && ih >= panelH * 9 / 10
        }

        fun toPanel(r: Rect, rotation: Int, panelW: Int, panelH: Int): Rect =
            when (rotation) {
                // For a 1404x1872 panel, screen rect (0,0,100,50) maps to (1354,0,1404,100).
                Surface.ROTATION_90 ->
                    Rect(panelW - r.bottom, r.left, panelW - r.top, r.right)
                Surface.ROTATION_180 ->
                    Rect(panelW - r.right, panelH - r.bottom,
                         panelW - r.left, panelH - r.top)
                Surface.ROTATION_270 ->
                    Rect(r.top, panelH - r.right, r.bottom, panelH - r.left)
                else -> Rect(r)
            }
    }
}

/**
 * FAST and TICK get waves 4 and 5. Every other quality maps to GC16.
 */
internal fun getWave(quality: UpdateQuality): Byte =
    when (quality) {
        UpdateQuality.FAST -> 4
        UpdateQuality.TEXT,
        UpdateQuality.CLEAN,
        UpdateQuality.FLASH,
        UpdateQuality.TURN,
        UpdateQuality.RESET -> EpdBridgeBackend.WAVE_GC16.toByte()
        UpdateQuality.TICK -> 5
    }
