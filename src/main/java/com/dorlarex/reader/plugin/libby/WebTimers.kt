package com.dorlarex.reader.plugin.libby

import android.app.Activity
import android.webkit.WebView
import java.util.Collections
import java.util.WeakHashMap

/**
 * WebViews share one set of process-wide timers. They are paused when no Libby
 * activity is started and resumed when one starts again.
 */
object WebTimers {

    /**
     * Weak keys mean an activity that is dropped without stopped() cannot keep timers from
     * pausing.
     */
    private val started = Collections.newSetFromMap(WeakHashMap<Activity, Boolean>())
    private var pausedWith: WebView? = null

    /**
     * These are replaceable, and reset() puts the WebView calls back.
     */
    @JvmStatic
    internal var pause: (WebView) -> Unit = { it.pauseTimers() }
    @JvmStatic
    internal var resume: (WebView) -> Unit = { it.resumeTimers() }

    val paused: Boolean get() = pausedWith != null

    /** A Libby activity has started; timers paused earlier are resumed. */
    fun started(a: Activity) {
        started.add(a)
        // Timers are process-wide, so resuming through the WebView they were paused with undoes
        // the pause for all views.
        pausedWith?.let(resume)
        pausedWith = null
    }

    /** A Libby activity has stopped. */
    fun stopped(a: Activity) {
        started.remove(a)
    }

    /**
     * Pauses the timers with [web] when no activity is started, and returns
     * whether none was.
     */
    fun pauseIfNoneStarted(web: WebView): Boolean {
        if (started.isNotEmpty()) return false
        // Timers that are already paused are not paused again.
        if (pausedWith == null) {
            pause(web)
            pausedWith = web
        }
        return true
    }

    /** Resumes the timers if they were paused with [web], before it goes away. */
    fun destroying(web: WebView) {
        // This is an identity check. Destroying any other WebView leaves the timers paused.
        if (pausedWith === web) {
            resume(web)
            pausedWith = null
        }
    }

    fun reset() {
        started.clear()
        pausedWith = null
        pause = { it.pauseTimers() }
        resume = { it.resumeTimers() }
    }
}
