package com.dorlarex.reader.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout

/**
 * An inked scrollbar beside a scrolling list: up/down arrows at the ends
 * and a thumb on a thin track between them, stroked with round caps.
 * It stays hidden while the content fits, and pages the list on taps
 * and on the up/down and page keys.
 */
class ScrollRail(ctx: Context, private val list: InkScroll) : View(ctx) {
    companion object {
        const val WIDTH_DP = 24f
        const val ARROW_DP = 48f   // height of each arrow's touch area

        /** Wraps [content] in a scrolling list with the rail at its end;
         *  the returned frame is the list's turn area. */
        fun around(ctx: Context, content: View): FrameLayout {
            val list = InkScroll(ctx).apply { addView(content); turns = true
                isFocusable = false }
            val frame = FrameLayout(ctx).apply { list.turnArea = this
                addView(list, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT)) }
            val m = Design.dp(ctx, 10f)
            // Starts GONE. The follow() posted on attach shows it if the content overflows.
            frame.addView(ScrollRail(ctx, list).apply { visibility = View.GONE },
                FrameLayout.LayoutParams(Design.dp(ctx, WIDTH_DP), FrameLayout.LayoutParams.MATCH_PARENT,
                    Gravity.END).apply { topMargin = m; bottomMargin = m; marginEnd = Design.dp(ctx, 2f) })
            return frame
        }
    }

    private val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val chevron = Path()
    private val box = RectF()
    private val arrowH = Design.dp(ctx, ARROW_DP)

    init {
        isFocusable = true; isFocusableInTouchMode = true
        defaultFocusHighlightEnabled = false; contentDescription = "Scroll"
        list.onMoved = { follow() }
    }

    /** Called when the list reports movement, and on attach: redraws, and
     *  shows the rail only while the list can scroll, taking focus when it
     *  appears. The visibility change happens in a post. */
    private fun follow() {
        invalidate()
        val want = if (list.range() > 0) View.VISIBLE else View.GONE
        // The range is read again inside the post because it may change before the post runs.
        // Visibility only flips if it still differs, so a brief overflow that has already settled
        // does not toggle the rail.
        if (visibility != want) post {
            val fit = if (list.range() > 0) View.VISIBLE else View.GONE
            if (visibility != fit) { visibility = fit
                // Focus is requested in a later post, once the rail is visible. The isShown check
                // skips this when an ancestor is hidden.
                if (fit == View.VISIBLE) post { if (isShown && !hasFocus()) requestFocus() } } }
    }

    override fun onAttachedToWindow() { super.onAttachedToWindow(); post { follow() } }

    override fun onDraw(c: Canvas) {
        val range = list.range()
        if (range <= 0) return
        val ar = Design.DIALOG_INK
        val dim = Design.DISABLED
        val cx = width / 2f
        val a = Design.dpf(context, 6f)            // arrow half-width
        ink.strokeWidth = Design.dpf(context, 2.2f)
        // Up arrow at the top, down arrow at the bottom, each dimmed once
        // the list can't move that way.
        arrow(c, cx, a, ar, dim, arrowH / 2f, true, list.scrollY > 0)
        arrow(c, cx, a, ar, dim, height - arrowH / 2f, false, list.scrollY < range)
        // Track and thumb between the arrows.
        val top = arrowH.toFloat(); val bot = (height - arrowH).toFloat()
        val trackH = bot - top
        if (trackH <= 0) return
        // Thumb length is the visible fraction of the track. For example, list height 400, range
        // 600 and track 300 give 400*300/1000 = 120. It is at least 24dp, but that floor is capped
        // at trackH so coerceIn never gets min > max.
        val visible = thumbLength(trackH)
        // scrollY 0 puts the thumb at the track top, and scrollY == range puts its bottom at bot.
        val ty = top + (trackH - visible) * list.scrollY / range
        fill.color = dim
        c.drawRect(cx - Design.dpf(context, 0.75f), top, cx + Design.dpf(context, 0.75f), bot, fill)
        fill.color = ar
        val r = Design.dpf(context, 2.5f)
        box.set(cx - r, ty, cx + r, ty + visible)
        c.drawRoundRect(box, r, r, fill)
    }

    private fun arrow(c: Canvas, cx: Float, a: Float, ar: Int, dim: Int, y: Float, pointsUp: Boolean, on: Boolean) {
        val dir = if (pointsUp) -1f else 1f
        chevron.reset()
        // With pointsUp true, dir is -1, so the middle point sits a/2 above y and the ends a/2
        // below, giving an upward chevron.
        chevron.moveTo(cx - a, y - dir * a / 2); chevron.lineTo(cx, y + dir * a / 2)
        chevron.lineTo(cx + a, y - dir * a / 2)
        ink.color = if (on) ar else dim
        c.drawPath(chevron, ink)
    }

    /** The thumb's length on a track [trackH] long, the same where it is drawn and where it is tapped. */
    private fun thumbLength(trackH: Float) = (list.height * trackH / (list.range() + list.height)).coerceIn(
        Design.dpf(context, 24f).coerceAtMost(trackH), trackH)

    /** Top and bottom of the thumb, in view coordinates. */
    private fun markerSpan(): Pair<Float, Float> {
        // The floor of 1 keeps the division below finite when the list cannot scroll.
        val range = list.range().coerceAtLeast(1)
        val top = arrowH.toFloat()
        val trackH = (height - arrowH * 2).toFloat()
        val thumb = thumbLength(trackH)
        val start = top + (trackH - thumb) * list.scrollY / range
        return start to start + thumb
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Only the lift acts. Returning true for every event keeps the gesture, so ACTION_UP
        // arrives after ACTION_DOWN.
        if (e.actionMasked == MotionEvent.ACTION_UP) {
            val y = e.y
            val (start, end) = markerSpan()
            val top = arrowH.toFloat()
            // Arrow zones are tested before the thumb span. A tap on the thumb itself pages
            // nowhere.
            val dir = when { y < top -> -1; y > height - arrowH -> 1
                y < start -> -1; y > end -> 1; else -> 0 }
            if (dir != 0) list.pageBy(dir)
            if (!hasFocus()) requestFocus()
        }
        return true
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean = when (keyCode) {
        KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_PAGE_UP -> { list.pageBy(-1); true }
        KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_PAGE_DOWN -> { list.pageBy(1); true }
        else -> super.onKeyDown(keyCode, event)
    }
}
