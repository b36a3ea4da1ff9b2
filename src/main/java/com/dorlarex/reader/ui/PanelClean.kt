package com.dorlarex.reader.ui

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.WindowInsets
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import com.dorlarex.reader.epd.EpdBridgeBackend
import com.dorlarex.reader.epd.InFront
import com.dorlarex.reader.epd.UpdateQuality
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/**
 * Schedules e-ink refreshes around panels (dialogs, popups, toasts, the keyboard)
 * so that the traces they leave on the screen are cleaned once they are gone.
 * Requests go to [sink] when one is set, otherwise to the EPD bridge backend.
 */
object PanelClean {

    /** Delay of the cleaning after the launch of an activity. */
    const val LAUNCH_CLEAN_MS = 300L

    /** Height of the bottom band a toast occupies. */
    const val TOAST_BAND_DP = 160f

    /** Delay of the band cleaning after a toast is hidden. */
    const val AFTER_TOAST_MS = 800L

    /** Delay of the cleaning after a panel is gone. */
    const val AFTER_DIALOG_MS = 450L

    /** Delay after a committed frame before a pending cleaning may run early. */
    const val AFTER_FRAME_MS = 70L

    /** Poll interval while waiting for the window focus. */
    const val FOCUS_POLL_MS = 16L

    /** Delay of the cleaning after a dark-page activity finishes. */
    const val DARK_FINISH_MS = 1300L

    const val HOLDS_PANEL_MS = 2250L

    /** A frame committed this late after a change gets the change asked again;
     *  commits later than the upper bound are not taken as belonging to it. */
    fun reask(tookMs: Long) = tookMs in (LATE_FRAME_MS + 1)..LATE_FRAME_LIMIT_MS
    /**
     * A frame committed 221 to 1500 ms after a change gets the change asked again; one committed
     * at exactly 220 ms, or at 1501 ms, does not.
     */
    const val LATE_FRAME_MS = 220L
    const val LATE_FRAME_LIMIT_MS = 1500L

    /**
     * Delayed cleanings and frame callbacks are run on the main thread through this handler.
     */
    private val main = Handler(Looper.getMainLooper())

    /** Activities whose cleaning is on hold until [release]. */
    private val held = WeakHashMap<Activity, Held>()
    /**
     * Set when a cleaning fires during a hold.
     */
    private class Held { var due = false }

    /** Uptime of the last requested screen flash. */
    @Volatile var flashAskedAt = -1L
        private set

    fun flashAsked() { flashAskedAt = SystemClock.uptimeMillis() }

    /** Whether a repaint requested at [since] should step aside for a panel,
     *  a pending cleaning or a flash asked after it. */
    fun standsAside(activity: Activity, since: Long): Boolean =
        flashAskedAt >= since || cleanComing(activity) || held.containsKey(activity) ||
            anyDialogUp(activity) || popupUp(activity) || imeUp(activity)

    /**
     * The weak reference gives null once the activity is collected, so a stale pending cleaning
     * does not count.
     */
    private fun cleanComing(activity: Activity) =
        pending != null && pendingFor?.get() === activity

    private fun imeUp(activity: Activity): Boolean = try {
        activity.window?.decorView?.rootWindowInsets
            ?.isVisible(WindowInsets.Type.ime()) == true
    } catch (e: Exception) {
        false
    }

    /** Sets the text of [view] and refreshes only the box the old and new text occupy. */
    fun text(activity: Activity, view: TextView, text: String, inFront: Boolean) {
        // Identical text changes nothing and asks for no refresh.
        if (view.text.toString() == text) return
        // The box is taken before the text is replaced, because it needs the width of the old
        // text.
        val box = if (inFront && view.isLaidOut && view.isShown && view.hasWindowFocus())
            textBox(view, view.text.toString(), text) else null
        view.text = text
        box?.let { post(activity, it, UpdateQuality.TICK) }
    }

    /** Screen box of the text centered in [view], as wide as the wider of [a] and [b]. */
    private fun textBox(view: TextView, a: String, b: String): Rect {
        val loc = IntArray(2); view.getLocationOnScreen(loc)
        // Both widths are rounded up and half rounds up too. Widths 37.2 and 41.6 give 42 and a
        // half of 21, so with the pad the box is 66 px wide.
        val textWidth = kotlin.math.ceil(maxOf(
            view.paint.measureText(a), view.paint.measureText(b)).toDouble()).toFloat().toInt()
        val center = loc[0] + view.paddingLeft +
            (view.width - view.paddingLeft - view.paddingRight) / 2
        val half = (textWidth + 1) / 2
        return Rect(center - half - TEXT_PAD, loc[1] - TEXT_PAD, center + half + TEXT_PAD, loc[1] + view.height + TEXT_PAD)
    }

    const val TEXT_PAD = 12

    /** Refreshes a changed area, or the whole screen when none is given. */
    fun changed(activity: Activity, quality: UpdateQuality,
                area: Rect? = null, redo: (() -> Rect?)? = null) {
        if (cleanComing(activity) || held.containsKey(activity) || !inFront(activity) ||
            anyDialogUp(activity) || popupUp(activity)) return
        if (imeUp(activity)) {
            // With the keyboard up only a clean change is refreshed, and only above the keyboard.
            if (quality == UpdateQuality.CLEAN)
                // The box from redo is preferred, then the given area, then the whole screen.
                aboveIme(activity, redo?.invoke() ?: area ?: screenOf(activity))
                    ?.let { post(activity, it, UpdateQuality.TEXT) }
            return
        }
        val rect = area ?: screenOf(activity) ?: return
        post(activity, rect, quality)
        val decor = activity.window?.decorView?.takeIf { it.isAttachedToWindow } ?: return
        val start = SystemClock.uptimeMillis()
        // The commit callback fires once, for the next committed frame, so took is the time from
        // the first request to that commit.
        decor.viewTreeObserver.registerFrameCommitCallback {
            val took = SystemClock.uptimeMillis() - start
            main.post { lateFrame(activity, quality, rect, redo, took) }
        }
    }

    /** A frame committed after the change: ask the area again in TEXT. */
    internal fun lateFrame(activity: Activity, quality: UpdateQuality, box: Rect,
                           redo: (() -> Rect?)?, tookMs: Long) {
        if (reask(tookMs) && !cleanComing(activity) && !held.containsKey(activity) &&
            inFront(activity) && !anyDialogUp(activity) && !popupUp(activity) &&
            !imeUp(activity)) {
            // A CLEAN change without redo is not asked again; any other quality asks the same box
            // again.
            val later = redo?.invoke() ?: if (quality == UpdateQuality.CLEAN) null else box
            later?.let { post(activity, it, UpdateQuality.TEXT) }
        }
    }

    fun keyboardGone(activity: Activity) {
        cleanSoon(activity)
    }

    /** The pending cleaning that a committed frame may run early. */
    private var framed: Runnable? = null

    private var pending: Runnable? = null
    /** Activity the [pending] cleaning belongs to. */
    private var pendingFor: WeakReference<Activity>? = null

    /** [box] clipped to the screen and cut above the keyboard and at nine tenths of the screen height. */
    private fun aboveIme(activity: Activity, box: Rect?): Rect? {
        val screen = screenOf(activity) ?: return null
        if (box == null) return null
        val clipped = Rect(box)
        if (!clipped.intersect(screen)) return null
        val imeBottom = try {
            activity.window?.decorView?.rootWindowInsets
                ?.getInsets(WindowInsets.Type.ime())?.bottom ?: 0
        } catch (e: Exception) {
            0
        }
        // The bottom stops at the keyboard top and at most 9/10 of the screen height minus one
        // below the top. On a 1000 px screen with a 400 px keyboard, a box from 0 ends at 600.
        clipped.bottom = minOf(clipped.bottom,
            minOf(screen.bottom - imeBottom, clipped.top + screen.height() * 9 / 10 - 1))
        return clipped.takeIf { !it.isEmpty }
    }

    /** Visible box of [view], no taller than nine tenths of the screen height. */
    fun partialArea(activity: Activity, view: View): Rect? {
        val box = Rect()
        if (!view.isShown || !view.getGlobalVisibleRect(box) || box.isEmpty) return null
        screenOf(activity)?.let { screen ->
            val gap = screen.height() * 9 / 10 - 1
            if (box.height() > gap) box.bottom = box.top + gap
        }
        return box
    }

    /** A scrollable view moved: refresh its box, as a page turn when it turns pages. */
    fun scrolled(view: View) {
        val activity = activityOf(view.context) ?: return
        val quality = if ((view as? InkScroll)?.turns == true) UpdateQuality.TURN
                      else UpdateQuality.CLEAN
        val box = (view as? InkScroll)?.turnBox() ?: screenBox(view) ?: return
        // Views outside the activity's own window are refreshed directly.
        if (view.rootView === activity.window?.decorView)
            changed(activity, quality, box)
        else if (!activity.isDestroyed && !activity.isFinishing && InFront.resumed(activity))
            post(activity, box, quality)
    }

    fun turnStarting(view: View) {
        // A turn hint is sent only to the backend, and only in dark-page mode.
        if (sink != null || !EpdBridgeBackend.darkPages) return
        val activity = activityOf(view.context) ?: return
        if (activity.isDestroyed || activity.isFinishing || !InFront.resumed(activity)) return
        backendFor(activity)?.turnHint()
    }

    /** Visible box of [view] in screen coordinates. */
    internal fun screenBox(view: View): Rect? {
        val visible = Rect()
        if (!view.isShown || !view.isAttachedToWindow || !view.getGlobalVisibleRect(visible) ||
            visible.isEmpty) return null
        val screen = IntArray(2); view.getLocationOnScreen(screen)
        val inWindow = IntArray(2); view.getLocationInWindow(inWindow)
        // getGlobalVisibleRect is relative to the window; adding the offset between the screen and
        // window locations moves the box to screen coordinates.
        visible.offset(screen[0] - inWindow[0], screen[1] - inWindow[1])
        return visible
    }

    fun popupChanged(activity: Activity, popup: PopupWindow) {
        val view = popup.contentView ?: return
        if (popupReady(popup, view, activity)) askPopup(activity, view)
    }

    private fun popupReady(window: PopupWindow, view: View, activity: Activity): Boolean =
        window.isShowing && view.isAttachedToWindow &&
            !activity.isDestroyed && !activity.isFinishing &&
            InFront.resumed(activity) && !anyDialogUp(activity)

    private fun askPopup(activity: Activity, view: View) {
        val loc = IntArray(2); view.getLocationOnScreen(loc)
        post(activity, Rect(loc[0], loc[1], loc[0] + view.width,
            loc[1] + view.height), UpdateQuality.TEXT)
    }

    fun dialogChanged(activity: Activity, view: View) {
        fun up(): Boolean =
            view.isAttachedToWindow && view.width > 0 &&
                !activity.isDestroyed && !activity.isFinishing && InFront.resumed(activity)

        fun ask() {
            val loc = IntArray(2); view.getLocationOnScreen(loc)
            post(activity, Rect(loc[0], loc[1], loc[0] + view.width,
                loc[1] + view.height), UpdateQuality.TEXT)
        }

        if (up()) ask()
    }

    fun dialogShown(dialog: Dialog) {
        // A cleaning pending from an earlier panel is cancelled; the dialog's own dismissal
        // schedules the next one.
        open[dialog] = true
        pending?.let(main::removeCallbacks)
        pending = null
        pendingFor = null
        if (sink == null && EpdBridgeBackend.darkPages) {
            val activity = activityOf(dialog.context)
            if (activity != null && activity is LibraryActivity && InFront.resumed(activity))
                backendFor(activity)?.turnHint()
        }
    }

    fun dialogGone(dialog: Dialog, ctx: Context) {
        open.remove(dialog)
        val activity = activityOf(ctx) ?: return
        // Apart from a dark-page library screen with nothing else up, the usual delayed cleaning
        // follows. On that screen, a whole-screen TURN is requested at once instead.
        if (activity !is LibraryActivity || !EpdBridgeBackend.darkPages ||
            held.containsKey(activity) || anyDialogUp(activity) || !InFront.resumed(activity)) {
            cleanSoon(activity)
            return
        }
        pending?.let(main::removeCallbacks)
        pending = null
        pendingFor = null
        if (sink == null) backendFor(activity)?.turnHint()
        screenOf(activity)?.let { post(activity, it, UpdateQuality.TURN) }
    }

    fun screenTurned(activity: Activity) {
        pending?.let(main::removeCallbacks)
        pending = null
        pendingFor = null
        framed = null
        if (sink == null && InFront.resumed(activity)) backendFor(activity)?.turnHint()
    }

    fun screenChanged(activity: Activity) {
        cleanSoon(activity, true)
    }

    fun repainted(activity: Activity) {
        if (cleanComing(activity) || held.containsKey(activity) || !inFront(activity) ||
            anyDialogUp(activity) || popupUp(activity) || imeUp(activity)) return
        screenOf(activity)?.let {
            // A residue cleaning of the whole screen comes first, then a TEXT refresh of the same
            // area.
            post(activity, it, residue())
            post(activity, it, UpdateQuality.TEXT)
        }
    }

    fun darkFinish(activity: Activity) {
        if (sink != null || !EpdBridgeBackend.darkPages) return
        main.postDelayed({
            if (inFront(activity) && !anyDialogUp(activity) && !popupUp(activity) && !imeUp(activity)) {
                screenOf(activity)?.let {
                    post(activity, it, residue())
                    post(activity, it, UpdateQuality.TEXT)
                }
            }
        }, DARK_FINISH_MS)
    }

    fun picturesClean(activity: Activity, box: Rect) {
        if (sink != null || !EpdBridgeBackend.darkPages || cleanComing(activity) ||
            held.containsKey(activity) || !inFront(activity) || anyDialogUp(activity) ||
            popupUp(activity) || imeUp(activity)) return
        val backend = backendFor(activity)
        if (backend != null && backend.fastPathAvailable) backend.requestWave(box, EpdBridgeBackend.WAVE_GC16,
            EpdBridgeBackend.FLAG_FLASH or EpdBridgeBackend.FLAG_STEADY)
    }

    /** Puts the cleaning of [activity] on hold; a cleaning due meanwhile is kept for [release]. */
    fun hold(activity: Activity) {
        held[activity] = Held()
    }

    /** Ends a [hold]. With [clean] a due cleaning runs now and false is returned,
     *  otherwise whether a cleaning was due is returned. */
    fun release(activity: Activity, clean: Boolean = true): Boolean {
        // Releasing an activity that was not held returns false.
        val park = held.remove(activity) ?: return false
        if (!clean) return park.due
        // A due cleaning runs only while the activity is in front with no dialog or popup up;
        // otherwise it is dropped.
        if (park.due && inFront(activity) && !anyDialogUp(activity) && !popupUp(activity))
            flash(activity)
        return false
    }

    private fun cleanSoon(activity: Activity, clearFrame: Boolean = false) {
        // When the activity is not resumed, nothing is scheduled and an existing pending cleaning
        // is kept.
        if (!InFront.resumed(activity)) return
        // Only one cleaning is pending at a time across all activities; scheduling a new one
        // cancels the previous one.
        pending?.let(main::removeCallbacks)
        val run = Runnable {
            pending = null; pendingFor = null
            val park = held[activity]
            // While held, the cleaning is only marked due, and release decides whether it runs.
            if (park != null) { park.due = true; return@Runnable }
            if (!inFront(activity) || anyDialogUp(activity) || popupUp(activity)) return@Runnable
            flash(activity, clearFrame)
        }
        pending = run
        pendingFor = WeakReference(activity)
        main.postDelayed(run, AFTER_DIALOG_MS)
        if (clearFrame) {
            // A committed frame may let the cleaning run before its delay, see [screenFrame].
            framed = run
            activity.window?.decorView?.takeIf { it.isAttachedToWindow }
                ?.viewTreeObserver?.registerFrameCommitCallback { main.post { screenFrame(activity) } }
        }
    }

    /** A frame has been committed: run the pending cleaning shortly after it,
     *  once the window has its focus. */
    internal fun screenFrame(activity: Activity) {
        val run = framed ?: return
        // The pending cleaning was replaced or has already run, so the early path is dropped.
        if (pending !== run) { framed = null; return }
        // A frame from another activity leaves framed in place for its own activity.
        if (pendingFor?.get() !== activity) return
        framed = null
        main.postDelayed({ early(activity, run) }, AFTER_FRAME_MS)
    }

    private fun early(activity: Activity, run: Runnable) {
        if (pending !== run) return
        // Polls every 16 ms until the window has focus. Once the activity is destroyed, finishing
        // or no longer resumed, polling stops and the cleaning runs at once; it then checks again
        // whether the activity is in front.
        if (!activity.hasWindowFocus() &&
            !activity.isDestroyed && !activity.isFinishing && InFront.resumed(activity)) {
            main.postDelayed({ early(activity, run) }, FOCUS_POLL_MS); return
        }
        // The delayed copy is removed so the cleaning does not run a second time when its delay
        // ends.
        main.removeCallbacks(run); run.run()
    }

    private fun inFront(activity: Activity) =
        !activity.isDestroyed && !activity.isFinishing && InFront.resumed(activity) &&
            activity.hasWindowFocus()

    fun popupShown(popup: PopupWindow) {
        // Only the last shown popup is tracked, and a new one replaces it.
        this.popup = WeakReference(popup)
        pending?.let(main::removeCallbacks); pending = null
        pendingFor = null
    }

    fun popupGone(activity: Activity) {
        popup = null
        pending?.let(main::removeCallbacks)
        val run = Runnable {
            pending = null
            pendingFor = null
            if (!inFront(activity) || anyDialogUp(activity)) return@Runnable
            // Unlike cleanSoon, this cleaning ignores holds.
            flash(activity)
        }
        pending = run
        pendingFor = WeakReference(activity)
        main.postDelayed(run, AFTER_DIALOG_MS)
    }

    /** Replaces the launch cleaning while a [sink] is set. */
    @JvmStatic
    var launchSink: ((Activity) -> Unit)? = null

    fun launched(activity: Activity) {
        // While a sink is set, only launchSink is called, and nothing happens when it is null.
        sink?.let { launchSink?.invoke(activity); return }
        main.postDelayed({
            if (activity.isDestroyed || activity.isFinishing ||
                !InFront.resumed(activity) || anyDialogUp(activity)) return@postDelayed
            screenOf(activity)?.let { post(activity, it, UpdateQuality.RESET) }
        }, LAUNCH_CLEAN_MS)
    }

    /** Whether a tracked dialog of [activity] is showing. */
    private fun anyDialogUp(activity: Activity): Boolean =
        open.keys.any { dialog ->
            activityOf(dialog.context) === activity &&
            dialog.isShowing && dialog.window?.decorView?.isAttachedToWindow == true
        }

    private val open = WeakHashMap<Dialog, Boolean>()

    /** Whether the last shown popup is up over [activity]. */
    private fun popupUp(activity: Activity): Boolean {
        val popup = popup?.get() ?: return false
        return popup.isShowing && popup.contentView?.isAttachedToWindow == true &&
            activityOf(popup.contentView.context) === activity
    }

    private fun flash(activity: Activity, withBody: Boolean = false) {
        val screen = screenOf(activity) ?: return
        // Recorded so that repaints requested before this moment step aside in standsAside.
        flashAskedAt = SystemClock.uptimeMillis()
        post(activity, screen, residue())
        if (withBody && EpdBridgeBackend.darkPages) post(activity, screen, UpdateQuality.TEXT)
    }

    /**
     * Clears all tracking. The backend, sink and launchSink are kept.
     */
    fun reset() {
        open.clear()
        held.clear()
        popup = null
        pending?.let(main::removeCallbacks)
        pending = null
        pendingFor = null
        framed = null
        flashAskedAt = -1L
    }

    /** Receives all refresh requests instead of the backend while set. */
    @JvmStatic
    var sink: ((Activity, Rect, UpdateQuality) -> Unit)? = null

    private fun screenOf(activity: Activity): Rect? = try {
        // Any failure gives null, and callers then request nothing.
        Rect(activity.windowManager.currentWindowMetrics.bounds)
    } catch (e: Exception) {
        null
    }

    private fun post(activity: Activity, rect: Rect,
                     quality: UpdateQuality = UpdateQuality.CLEAN) {
        // The sink receives every request, whether or not a fast path exists.
        sink?.let { it(activity, rect, quality); return }
        val backend = backendFor(activity)
        // Without a backend or a fast path, the request is dropped.
        if (backend != null && backend.fastPathAvailable) backend.requestUpdate(rect, quality)
    }

    /** Quality used to clean the traces of a panel. */
    private fun residue(): UpdateQuality = UpdateQuality.CLEAN

    private var backend: EpdBridgeBackend? = null

    /** The shared backend, created on first use; none while a [sink] is set. */
    internal fun backendFor(activity: Activity): EpdBridgeBackend? {
        if (sink != null) return null
        // The backend is created once, with the first activity that asks. A failed creation is not
        // stored, so the next call tries again.
        backend?.let { return it }
        return try {
            EpdBridgeBackend(activity).also { backend = it }
        } catch (e: Exception) {
            null
        }
    }

    private var popup: WeakReference<PopupWindow>? = null

    fun activityOf(ctx: Context): Activity? {
        var context: Context? = ctx
        // Context wrappers are unwrapped until an Activity is found; a context that is not a
        // wrapper gives null.
        while (context is ContextWrapper) {
            if (context is Activity) return context
            context = context.baseContext
        }
        return null
    }

    /** Shows a toast and cleans the band it occupied once it is hidden. */
    fun toast(activity: Activity, text: CharSequence, long: Boolean = false): Toast {
        val toast = Toast.makeText(activity, text,
            if (long) Toast.LENGTH_LONG else Toast.LENGTH_SHORT)
        val screen = screenOf(activity)
        // The band is computed once, from the screen as it is when the toast is shown.
        val band = screen?.let { toastBand(it, Design.dp(activity, TOAST_BAND_DP)) }
        // Called for its side effect: the shared backend exists before the toast is shown.
        backendFor(activity)
        if (band != null) toast.addCallback(object : Toast.Callback() {
            override fun onToastHidden() {
                main.postDelayed({
                    post(activity, band, residue())
                }, AFTER_TOAST_MS)
            }
        })
        toast.show()
        return toast
    }

    fun toastBand(screen: Rect, bandPx: Int): Rect =
        Rect(screen.left, (screen.bottom - bandPx).coerceAtLeast(screen.top),
             screen.right, screen.bottom)
}
