package com.dorlarex.reader.ui

import android.os.Handler
import android.os.Looper
import android.view.Window
import android.view.WindowManager

/** Keeps the screen on for the chosen number of minutes after each touch. */
class PageOn(private val window: Window, private val minutes: () -> Int) {

    var on = false
        private set
    private val main = Handler(Looper.getMainLooper())
    private val lift = Runnable { keep(false) }

    /** Keeps the screen on and restarts the countdown, unless no minutes are chosen. */
    fun touched() {
        // The old countdown is dropped first so it cannot clear the flag before the new one ends.
        main.removeCallbacks(lift)
        val m = minutes()
        if (m <= 0) { keep(false); return }
        keep(true)
        // The count is in milliseconds as a Long: 20 minutes is 1,200,000 ms.
        main.postDelayed(lift, m * 60_000L)
    }

    /** Stops holding the screen on. */
    fun paused() {
        main.removeCallbacks(lift)
        keep(false)
    }

    private fun keep(v: Boolean) {
        // Window flags are touched only when the state changes.
        if (v == on) return
        on = v
        if (v) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    companion object {
        /** The lengths offered, in minutes. Zero leaves the system timeout in charge. */
        val CHOICES = listOf(0, 20, 30, 60)

        fun label(minutes: Int): String = if (minutes <= 0) "System timeout" else "$minutes minutes"
    }
}
