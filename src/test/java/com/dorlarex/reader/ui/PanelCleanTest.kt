/*
 * Checks when PanelClean asks for a clean screen refresh, by swapping its sink for one that
 * records each requested rectangle and quality. The Before and After hooks install and remove that
 * sink and reset PanelClean and the dark-pages flag, so one test's requests do not leak into
 * another. The tests drive the shelf by taps, broadcasts and looper time. They compare what was
 * recorded against the window bounds, or against the toast band at the bottom.
 */
package com.dorlarex.reader.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.os.Looper
import android.widget.TextView
import android.widget.Toast
import com.dorlarex.reader.epd.EpdBridgeBackend
import com.dorlarex.reader.epd.UpdateQuality
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PanelCleanTest {
    private val app = RuntimeEnvironment.getApplication()
    private val looper = shadowOf(Looper.getMainLooper())
    private val asked = ArrayList<Pair<Rect, UpdateQuality>>()

    /**
     * Rect(r) records a copy, so a later change to the caller's Rect cannot alter what was
     * recorded.
     */
    @Before fun collect() { PanelClean.sink = { _, r, q -> asked += Rect(r) to q } }
    @After fun stop() { PanelClean.sink = null; PanelClean.reset(); EpdBridgeBackend.darkPages = false }

    /** The shelf as the app starts it, its window focused as on the device, with its own launch
     *  requests drained. */
    private fun shelf(): LibraryActivity = Robolectric.buildActivity(LibraryActivity::class.java).setup()
        .windowFocusChanged(true).get().also { looper.idle(); asked.clear() }

    private fun tap(a: Activity, text: String) = views(a.window.decorView).filterIsInstance<TextView>()
        .first { it.text.toString() == text }.performClick().also { looper.idle() }
    private fun screen(a: Activity) = Rect(a.windowManager.currentWindowMetrics.bounds)
    /**
     * idleFor moves the looper's clock on by [ms] and runs whatever falls due within it.
     */
    private fun after(ms: Long) = looper.idleFor(Duration.ofMillis(ms))

    @Test fun aShelfDialogGoneCleansTheScreenAfterItsDelay() {
        val a = shelf()
        tap(a, "Recent")
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().listView).performItemClick(1)
        looper.idle()
        // The sort redraws the shelf under the closing dialog; the cleaning waits for its delay
        // (the looper's frames move the clock a little).
        asked.clear()
        // Nothing is asked 100 ms before the delay ends, and exactly one whole-window CLEAN is
        // asked once it has passed.
        after(PanelClean.AFTER_DIALOG_MS - 100)
        assertEquals(emptyList<Any>(), asked)
        after(100)
        assertEquals(listOf(screen(a) to UpdateQuality.CLEAN), asked)
    }

    @Test fun aToastCleansItsBandOnceHidden() {
        val a = shelf()
        // With activity checks on, the shelf's file-picker request finds no handler, and the shelf
        // shows its toast instead.
        shadowOf(app).checkActivities(true)
        tap(a, "Add files")
        assertEquals("No file picker on this reader", ShadowToast.getTextOfLatestToast())
        // The system hides the toast through the callbacks it was given.
        @Suppress("UNCHECKED_CAST")
        val callbacks = Toast::class.java.getDeclaredField("mCallbacks").apply { isAccessible = true }
            .get(ShadowToast.getLatestToast()) as List<Toast.Callback>
        callbacks.forEach { it.onToastHidden() }
        after(PanelClean.AFTER_TOAST_MS)
        val s = screen(a)
        // The band spans the full window width and reaches up from the bottom edge by
        // TOAST_BAND_DP, converted to pixels.
        assertEquals(listOf(Rect(s.left, s.bottom - Design.dp(a, PanelClean.TOAST_BAND_DP), s.right, s.bottom)
            to UpdateQuality.CLEAN), asked)
    }

    @Test fun theScreenComingBackOnDarkPagesCleansTheShelf() {
        EpdBridgeBackend.darkPages = true
        val a = shelf()
        // The screen is turned off and back on while dark pages are set.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF)); app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        after(PanelClean.AFTER_DIALOG_MS)
        // Dark pages get the residue cleaned, then the page body drawn again.
        assertEquals(listOf(screen(a) to UpdateQuality.CLEAN, screen(a) to UpdateQuality.TEXT), asked)
    }

    @Test fun withoutTheDaemonTheBackendDrawsAsUsual() {
        val b = EpdBridgeBackend(app)
        // The test runs without the display daemon, so the backend reports that no fast path is
        // available.
        assertFalse(b.fastPathAvailable)
        assertEquals("Standard drawing, no display daemon", b.describe)
    }
}
