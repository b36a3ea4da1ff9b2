package com.dorlarex.reader.ui

import android.content.Context
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.widget.ScrollView

/** A ScrollView that turns finger flicks into PAGEWISE moves (one jump + one clean, no
 *  slide animation); a slow drag keeps following the finger. */
class InkScroll(ctx: Context) : ScrollView(ctx) {
    /** E-ink never stretches content past its edge: no overscroll, no smooth scroll, no bar. */
    init {
        overScrollMode = View.OVER_SCROLL_NEVER
        isSmoothScrollingEnabled = false
        isVerticalScrollBarEnabled = false
    }
    /** Notified after every scroll change and layout pass. */
    var onMoved: (() -> Unit)? = null
    /** Page scrolls are TURNS: PanelClean is told before them and cleans after. */
    var turns = false
    /** A turn's target view; [turnBox] reports its on-screen box. */
    var turnArea: View? = null
    /**
     * Null when no turn area is set.
     */
    internal fun turnBox(): Rect? = turnArea?.let { PanelClean.screenBox(it) }
    /**
     * Flick threshold in px/s, fixed at construction.
     */
    private val flick = Design.dp(ctx, FLICK_DP_S)
    /** Finger is down: flings measure from the scroll position where the touch began. */
    private var touching = false
    private var startY = 0
    private var paged = false

    /** Scrolls one page in [dir]; returns whether the position changed. */
    fun pageBy(dir: Int): Boolean {
        // Without turns this takes the jump path, which reports through the deferred clean.
        if (!turns) return jumpTo(scrollY + dir * page())
        val target = (scrollY + dir * page()).coerceIn(0, range())
        if (target == scrollY) return false
        // A bumped sequence makes any pending hop chain stop at its check. This path reports at
        // once instead.
        cleans++   // drops any pending after-clean train
        PanelClean.turnStarting(this)
        scrollTo(scrollX, target)
        PanelClean.scrolled(this)
        return true
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // Size changes alter range and page, so listeners hear about layout as well as scrolls.
        onMoved?.invoke()
    }

    private fun viewport() = height - paddingTop - paddingBottom
    /**
     * For example, a 3000px child in a 1000px viewport gives 2000. A shorter child, or no child,
     * gives 0.
     */
    fun range() = if (childCount == 0) 0 else (getChildAt(0).height - viewport()).coerceAtLeast(0)
    /**
     * A 1000px viewport pages by 900. A zero viewport still pages by 1.
     */
    fun page() = (viewport() - viewport() / 10).coerceAtLeast(1) // 90% +10% overlap

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            startY = scrollY; touching = true; paged = false; dragged = false
        }
        // A drag is a finger MOVE that actually scrolls the content (onScrollChanged sets the flag).
        moving = ev.actionMasked == MotionEvent.ACTION_MOVE
        // The finally block clears the flag even if dispatch throws, so later programmatic scrolls
        // never count as drags.
        val handled = try { super.dispatchTouchEvent(ev) }
        finally { moving = false }
        if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) {
            touching = false
            if (dragged && !paged) cleanWhenShown()   // settle after a real drag (fling cleans itself)
        }
        return handled
    }

    private var moving = false   // finger currently moving over this view
    private var dragged = false  // the gesture actually scrolled
    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // Only scrolls made during a MOVE dispatch mark the gesture as dragged.
        if (moving) dragged = true
        onMoved?.invoke()
    }

    /** Flick → jump, stepped but INSTANT; slow drags untouched. */
    override fun fling(velocityY: Int) {
        // super.fling is never called, so a slow release has no momentum.
        if (Math.abs(velocityY) < flick) return  // slow scroll: native drag
        val dir = if (velocityY > 0) 1 else -1
        // fling runs inside the UP dispatch while touching is still true, so the anchor is
        // normally the touch start.
        val anchor = if (touching) startY else scrollY
        // With a 900px page, a 1000px drag along the flick rounds up to 2 pages, giving
        // anchor+1800. A drag of 0 gives 1 page.
        val disp = (scrollY - anchor) * dir
        // against the drag: one page from here; along it: round the dragged distance up to
        // whole pages from where the touch began (at least one)
        paged = jumpTo(when {
            disp < 0 -> scrollY + dir * page()
            else -> anchor + dir * maxOf(1, ((disp + page() - 1) / page())) * page()
        })
    }


    private fun jumpTo(y: Int): Boolean {
        val clamped = y.coerceIn(0, range())
        if (clamped == scrollY) return false
        if (turns) PanelClean.turnStarting(this)   // jump-scrolls (flick pages) = turns TOO
        scrollTo(scrollX, clamped)
        cleanWhenShown()
        return true
    }

    /** Sequence number of the latest after-clean; an older pending train bows out. */
    private var cleans = 0

    /** ONE deferred clean: waits [SHOWN_FRAMES] animation frames, then reports the scroll to
     *  PanelClean, unless a newer clean has started meanwhile. */
    private fun cleanWhenShown() {
        if (turns) PanelClean.turnStarting(this)
        fun hop(seq: Int, left: Int) {
            postOnAnimation {
                if (seq != cleans) return@postOnAnimation          // a newer train owns the clean now
                // With SHOWN_FRAMES = 3, the report runs on the third frame callback.
                if (left > 1) { hop(seq, left - 1); return@postOnAnimation }
                PanelClean.scrolled(this)
                invalidate()
            }
        }
        // A new sequence number makes every earlier pending train drop out.
        hop(++cleans, SHOWN_FRAMES)
    }

    companion object {
        /** fling velocity (dp/s) that counts as a flick */
        const val FLICK_DP_S = 800f

        /** animation frames to wait before the after-clean */
        const val SHOWN_FRAMES = 3
    }
}
