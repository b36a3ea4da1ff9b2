package com.dorlarex.reader.ui

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.BatteryManager
import android.view.View
import com.dorlarex.reader.data.StatusItem
import com.dorlarex.reader.data.StatusLayout
import com.dorlarex.reader.data.StatusTone
import com.dorlarex.reader.data.StatusZone
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Draws a page bitmap and its overlays: highlight underlines, search hits, the selection, the
 * progress bar, the page label, the status bars and the bookmark ribbon.
 */
class PageView(ctx: Context) : View(ctx) {

    var bitmap: Bitmap? = null
        /**
         * Checks identity, so setting the same bitmap again does not redraw.
         */
        set (v) { if (field !== v) { field = v; invalidate() } }
    var highlights: List<RectF> = emptyList()
        set (v) { field = v; invalidate() }
    var selection: List<RectF> = emptyList()
        set (v) { field = v; invalidate() }
    var searchHits: List<RectF> = emptyList()
        set (v) { field = v; invalidate() }
    /** Footer reading progress, 0..1. Negative hides it. */
    var progress: Float = -1f; set (v) { field = v; invalidate() }
    /** Footer page label. Empty hides it. */
    var pageLabel: String = ""; set (v) { field = v; invalidate() }
    var statusLayout: StatusLayout = StatusLayout.empty(); private set
    /** Rendered status text per bar item; a missing or blank item is simply not drawn. */
    var statusTexts: Map<StatusItem, String> = emptyMap(); private set

    fun setStatus(layout: StatusLayout, texts: Map<StatusItem, String>) {
        // Skips the redraw when neither the layout nor the texts changed.
        if (statusLayout == layout && statusTexts == texts) return
        statusLayout = layout; statusTexts = texts; invalidate()
    }
    var bookmarked: Boolean = false; set (v) { if (field != v) { field = v; invalidate() } }

    /** Whether the paper colour is painted behind the page before the bitmap. */
    var paintsPaper: Boolean = true

    var dark: Boolean = false
        /**
         * Draw colours are fixed when a Paints is built, so a new set is made whenever dark
         * changes.
         */
        set (v) { if (field != v) { field = v; paints = Paints(v); invalidate() } }
    var bitmapInverted: Boolean = false
        set (v) { if (field != v) { field = v; invalidate() } }

    /** The y offset the bitmap is drawn at. */
    var contentTop: Float = 0f

    /** Everything that [draw] needs, as a value with no [View] attached. */
    class Picture(
        val width: Int, val height: Int,
        val dark: Boolean,
        val paintsPaper: Boolean,
        val bitmap: Bitmap?,
        val bitmapInverted: Boolean,
        val contentTop: Float,
        val highlights: List<RectF>,
        val searchHits: List<RectF>,
        val selection: List<RectF>,
        val progress: Float,
        val pageLabel: String,
        val runs: List<Run>,
        val bookmarked: Boolean
    )

    /** A piece of status text the way it is drawn: where, how far, how big, and what tone. */
    class Run(
        val item: StatusItem?, val zone: StatusZone, val text: String,
        val x: Float, val width: Float, val baseline: Float, val size: Int, val tone: StatusTone
    )

    /** Everything [draw] reads, captured. */
    fun picture() = Picture(
        width, height, dark, paintsPaper, bitmap, bitmapInverted, contentTop,
        highlights, searchHits, selection, progress, pageLabel, statusRuns(), bookmarked
    )

    private var paints = Paints(false)
    private val status = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Status runs are laid out again on every draw from the current size and texts.
     */
    override fun onDraw(c: Canvas) = draw(c, picture(), paints)

    private fun measure(s: String, size: Int): Float {
        /**
         * This mutates the shared status paint, so every measure sets the size first.
         */
        status.textSize = size.toFloat(); return status.measureText(s)
    }

    /** One item's trimmed status text, with the size and tone it is drawn in. */
    private class Piece(val item: StatusItem, val text: String, val size: Int, val tone: StatusTone)

    private fun fit(s: String, maxW: Float, size: Int): String {
        if (maxW <= 0f) return ""
        status.textSize = size.toFloat()
        if (status.measureText(s) <= maxW) return s
        // Otherwise keep the longest prefix that leaves room for the ellipsis.
        val keep = status.breakText(s, true, (maxW - status.measureText("…")).coerceAtLeast(0f), null)
        /**
         * Not even one character fits beside the ellipsis; the empty result stops place.
         */
        if (keep <= 0) return ""
        return s.substring(0, keep).trimEnd() + "…"
    }

    /** The status text runs of both bars, laid out for the current view size. */
    fun statusRuns(): List<Run> {
        val runs = ArrayList<Run>()
        // A view with no size yet has no runs.
        if (width <= 0 || height <= 0) return runs
        for (top in listOf(true, false)) {
            barRuns(top, runs)
        }
        return runs
    }

    /**
     * Lays out one bar: the middle zone centred in the room its neighbours leave, the left zone
     * from the inset, and the right zone ending at the right edge, clear of the ribbon.
     */
    private fun barRuns(top: Boolean, out: MutableList<Run>) {
        val layout = statusLayout
        // A maximum size of 0 means the bar has no items, so nothing is laid out for it.
        val size = layout.maxSize(top).let { if (it == 0) return else it }
        val zones = StatusZone.bar(top)

        // One list per zone, read by index below as 0 left, 1 middle, 2 right. Items with blank
        // text are dropped before measuring.
        val pieces = zones.map { zone ->
            layout.items(zone).mapNotNull { item ->
                val text = statusTexts[item]?.trim().orEmpty()
                if (text.isEmpty()) null else Piece(item, text, layout.size(item), layout.tone(item))
            }
        }
        val widths = pieces.map { zoneWidth(it) }

        val barRight = width - INSET
        // The bookmark ribbon takes room from the right end of the top bar.
        val rightEdge = barRight - (if (top && bookmarked) RIBBON_W + RIBBON_GAP else 0f)
        // Example: at size 28 the gap is 42 px.
        val minGap = size * 1.5f
        val second = pieces[1]

        val mid: List<Triple<Float, Float, String>>
        var midX = 0f

        if (second.isEmpty()) {
            mid = emptyList()
        } else {
            val barW = barRight - INSET
            // The room between the side zones, each side's width passed through [cap].
            fun between(cap: (Float) -> Float) = Pair(
                INSET + (if (widths[0] > 0) cap(widths[0]) + minGap else 0f),
                rightEdge - (if (widths[2] > 0) cap(widths[2]) + minGap else 0f)
            )

            val shortened = { w: Float -> min(w, barW / 5f) }
            // Short sides keep their full width; if the middle still doesn't fit, every side is capped.
            var pair = between { w -> if (w <= barW * SHORT) w else shortened(w) }
            // The second pass caps every side at a fifth, short ones too, and happens only when
            // the middle's full width still doesn't fit.
            if (!(widths[1] <= pair.second - pair.first)) {
                pair = between(shortened)
            }
            val (lo, hi) = pair
            // The middle gets at most the room between the sides. When that room is zero or
            // negative, fit yields nothing, mid stays empty, and the sides then share the bar as
            // if there were no middle.
            mid = place(second, min(widths[1], hi - lo))
            // Centres the middle run on the view, clamped into [lo, hi - span]; the max keeps the
            // upper bound from falling below lo, which coerceIn would reject.
            midX = (width / 2f - span(mid) / 2f).coerceIn(lo, max(lo, hi - span(mid)))
        }
        val midW = span(mid)

        // Without a middle the sides share the bar; with one, each gets what lies beside it.
        val room: FloatArray
        if (mid.isEmpty()) {
            room = share(widths[0], widths[2], rightEdge - INSET, minGap)
        } else {
            // Either value can be zero or negative; fit then returns empty and that side draws
            // nothing.
            room = floatArrayOf(midX - minGap - INSET, rightEdge - midX - midW - minGap)
        }

        val leftPlaced = place(pieces[0], room[0])
        val rightPlaced = place(pieces[2], room[1])

        emit(zones[0], pieces[0], leftPlaced, INSET, out)
        emit(zones[1], pieces[1], mid, midX, out)
        // The right zone is right-aligned: it ends at rightEdge, whatever its truncated width.
        emit(zones[2], pieces[2], rightPlaced, rightEdge - span(rightPlaced), out)
    }

    /**
     * Lays the pieces out from 0 within [w]: start, width, and the string after any truncation.
     * The first piece that has to be truncated is the last one placed.
     */
    private fun place(ps: List<Piece>, w: Float): List<Triple<Float, Float, String>> {
        val out = ArrayList<Triple<Float, Float, String>>()
        var x = 0f
        for ((i, p) in ps.withIndex()) {
            // The stored start is after the separator; emit relies on this to draw the separator
            // just before it.
            val sep = if (i > 0) measure("  ·  ", sepSize(ps[i - 1], p)) else 0f
            val s = fit(p.text, w - x - sep, p.size)
            if (s.isEmpty()) break
            out.add(Triple(x + sep, measure(s, p.size), s))
            x += sep + measure(s, p.size)
            // Once a piece is truncated, nothing is placed after its ellipsis.
            if (s != p.text) break
        }
        return out
    }

    /** The separator between two texts is drawn in the larger of theirs. */
    private fun sepSize(a: Piece, b: Piece): Int = max(a.size, b.size)

    /**
     * The end of the last placed piece, or 0 when nothing was placed.
     */
    private fun span(r: List<Triple<Float, Float, String>>) = r.lastOrNull()?.let { it.first + it.second } ?: 0f

    /** The untruncated width of a zone's pieces and the separators between them. */
    private fun zoneWidth(ps: List<Piece>): Float {
        var w = 0.0
        for ((i, p) in ps.withIndex()) {
            w += (measure(p.text, p.size) + if (i > 0) measure("  ·  ", sepSize(ps[i - 1], p)) else 0f).toDouble()
        }
        return w.toFloat()
    }

    /**
     * The bottom baseline is a fixed 40 px above the bottom edge, the same as BOTTOM_LIFT,
     * whatever the size.
     */
    private fun baseline(top: Boolean, size: Int) = if (top) topBaseline(size) else (height - BOTTOM_LIFT).toFloat()

    private fun emit(zone: StatusZone, ps: List<Piece>, placed: List<Triple<Float, Float, String>>,
                     x0: Float, out: MutableList<Run>) {
        for ((i, pl) in placed.withIndex()) {
            val p = ps[i]
            if (i > 0) {
                val size = sepSize(ps[i - 1], p)
                val w = measure("  ·  ", size)
                // The separator's baseline follows its own size, so in the top bar it can sit on a
                // different baseline than the texts beside it.
                out.add(Run(null, zone, "  ·  ", x0 + pl.first - w, w, baseline(zone.top, size), size, StatusTone.GREY))
            }
            out.add(Run(p.item, zone, pl.third, x0 + pl.first, pl.second, baseline(zone.top, p.size), p.size, p.tone))
        }
    }

    /** The heights of the top and bottom status bands in pixels; zero for an empty bar. */
    data class Bands(val top: Int, val bottom: Int)

    companion object {
        private const val TOP_BAND = 84
        private const val BOTTOM_BAND = 60
        /** The text size the pixel measures in [scaled] are given for. */
        const val BASE_SIZE = 28

        fun battery(ctx: Context): String {
            return try {
                // With a null receiver this returns the sticky battery intent without registering
                // anything. A null intent or any exception yields "".
                val i = ctx.applicationContext
                    .registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return ""
                StatusLayout.batteryText(
                    i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1),
                    i.getIntExtra(BatteryManager.EXTRA_SCALE, 100),
                    i.getIntExtra(BatteryManager.EXTRA_STATUS, -1) == BatteryManager.BATTERY_STATUS_CHARGING
                )
            } catch (ex: Exception) { "" }
        }

        /** The margin the status text keeps from the left and right edges. */
        const val INSET = 48f
        /** The bookmark ribbon's size; [RIBBON_GAP] is the depth of its notch and its gap to the text. */
        const val RIBBON_W = 36f
        const val RIBBON_H = 54f
        const val RIBBON_GAP = 16f
        /** Side zones up to this share of the bar keep their full width beside a middle zone. */
        private const val SHORT = 0.4f

        /** How far the bottom bar's baseline sits above the bottom edge. */
        private const val BOTTOM_LIFT = 40

        private const val TOP_PIN = 44.092f
        private const val CAP = 0.711f
        private const val TOP_BASELINE = 64

        /**
         * Example: scaled(20, 28) = 20 and scaled(20, 42) = 30.
         */
        private fun scaled(v: Int, size: Int) = (v * size / BASE_SIZE.toFloat()).roundToInt()

        /**
         * The top bar's baseline for a text size, rounded to whole pixels.
         *
         * At [BASE_SIZE] this lands on [TOP_BASELINE].
         */
        fun topBaseline(size: Int): Float =
            (TOP_PIN + CAP * size).roundToInt().toFloat()

        fun bands(layout: StatusLayout): Bands {
            val top = layout.maxSize(true)
            val bot = layout.maxSize(false)
            return Bands(
                if (top > 0) topBaseline(top).toInt() + scaled(20, top) else 0,
                if (bot > 0) scaled(20, bot) + BOTTOM_LIFT else 0
            )
        }

        /**
         * Splits [room] between a left and a right zone of natural widths [l] and [r], keeping
         * [gap] between them when both are present. A zone that fits in half keeps its width.
         */
        fun share(l: Float, r: Float, room: Float, gap: Float): FloatArray {
            // Example: l 300, r 500, room 600, gap 42 gives free 558. Neither side fits in half,
            // so each gets 279. With l 200 instead, left keeps 200 and right gets 358.
            val free = (room - (if (l > 0 && r > 0) gap else 0f)).coerceAtLeast(0f)
            if (l + r <= free) return floatArrayOf(l, r)
            if (l <= free / 2) return floatArrayOf(l, free - l)
            if (r <= free / 2) return floatArrayOf(free - r, r)
            return floatArrayOf(free / 2, free / 2)
        }

        fun draw(c: Canvas, p: Picture, k: Paints) {
            if (p.paintsPaper) c.drawColor(if (p.dark) Color.BLACK else Color.WHITE)
            // A recycled bitmap is skipped because drawing one throws.
            p.bitmap?.takeIf { !it.isRecycled }?.let {
                // The bitmap is inverted when exactly one of dark and bitmapInverted is true. If
                // both are true, it is drawn as is.
                val paint = if (p.dark != p.bitmapInverted) k.invert else null
                c.drawBitmap(it, 0f, p.contentTop, paint)
            }
            // The underline sits 1 px above the rect's bottom, drawn with a 4 px stroke.
            p.highlights.forEach { r -> c.drawLine(r.left, r.bottom - 1f, r.right, r.bottom - 1f, k.underline) }
            // Hit boxes are drawn 2 px outside the hit on every side.
            p.searchHits.forEach { r -> c.drawRect(r.left - 2, r.top - 2, r.right + 2, r.bottom + 2, k.hitBox) }
            p.selection.forEach { c.drawRect(it, k.selFill) }
            if (p.selection.isNotEmpty()) {
                // Handles go at the left of the topmost rect and the right of the bottommost, each
                // with a circle 10 px below the line.
                val first = p.selection.minBy { it.top }
                val last = p.selection.maxBy { it.bottom }
                c.drawRect(first.left - 3, first.top, first.left + 1, first.bottom, k.ribbon)
                c.drawCircle(first.left - 1, first.bottom + 10, 12f, k.ribbon)
                c.drawRect(last.right - 1, last.top, last.right + 3, last.bottom, k.ribbon)
                c.drawCircle(last.right + 1, last.bottom + 10, 12f, k.ribbon)
            }
            if (p.progress >= 0) {
                // The track is 3 px tall, 6 px above the bottom edge.
                val y = p.height - 6f
                c.drawRect(0f, y, p.width.toFloat(), y + 3, k.track)
                c.drawRect(0f, y, p.width * p.progress, y + 3, k.bar)
            }
            if (p.pageLabel.isNotEmpty()) {
                c.drawText(p.pageLabel, p.width / 2f, p.height - 12f, k.label)
            }
            for (r in p.runs) {
                c.drawText(r.text, r.x, r.baseline, k.status(r.size, r.tone, p.dark))
            }
            if (p.bookmarked) {
                // The ribbon's right side sits at the inset, matching rightEdge in barRuns.
                val x = p.width - INSET - RIBBON_W
                val ribbon = Path().apply {
                    moveTo(x, 0f); lineTo(x + RIBBON_W, 0f)
                    lineTo(x + RIBBON_W, RIBBON_H)
                    // The notch point is centred, RIBBON_GAP above the bottom corners.
                    lineTo(x + RIBBON_W / 2, RIBBON_H - RIBBON_GAP)
                    lineTo(x, RIBBON_H); close()
                }
                c.drawPath(ribbon, k.ribbon)
            }
        }

        /** The text colour of a status tone on light or dark paper. */
        fun toneColour(t: StatusTone, dark: Boolean) = when (t) {
            StatusTone.INK -> if (dark) Color.WHITE else Color.BLACK
            StatusTone.GREY -> if (dark) 0xFFB0B0AC.toInt() else 0xFF6A6A66.toInt()
        }
    }

    class Paints(dark: Boolean) {
        private val ink = if (dark) Color.WHITE else Color.BLACK
        val ribbon = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ink; style = Paint.Style.FILL }
        val underline = Paint().apply { color = ink; style = Paint.Style.STROKE; strokeWidth = 4f }
        val hitBox = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ink; style = Paint.Style.STROKE; strokeWidth = 3f }
        val selFill = Paint().apply {
            color = if (dark) 0x60FFFFFF else 0x40000000; style = Paint.Style.FILL
        }
        val track = Paint().apply { color = if (dark) 0xFF444444.toInt() else 0xFFCCCCCC.toInt() }
        val bar = Paint().apply { color = ink }
        val label = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ink; textSize = 26f; textAlign = Paint.Align.CENTER
        }
        // Inverts the colour channels and keeps alpha.
        val invert = Paint().apply {
            // Each colour channel becomes 255 minus itself.
            colorFilter = ColorMatrixColorFilter(
                floatArrayOf(
                    -1f, 0f, 0f, 0f, 255f,
                    0f, -1f, 0f, 0f, 255f,
                    0f, 0f, -1f, 0f, 255f,
                    0f, 0f, 0f, 1f, 0f
                )
            )
        }

        private val status = Paint(Paint.ANTI_ALIAS_FLAG)

        /** The paint a piece of status text is drawn with, at its size and in its tone. */
        fun status(size: Int, tone: StatusTone, dark: Boolean): Paint {
            status.textSize = size.toFloat()
            status.color = toneColour(tone, dark)
            return status
        }
    }
}
