/*
 * Tracks activity transitions and screen on/off to choose which PanelClean call, or
 * CleansItself.screenReturned, follows each resume. Lifecycle callbacks record activities not yet
 * resumed, those resumed, the last paused one and whether the app went to the background. The
 * screen receiver marks sleeps and the time the screen came back. onActivityResumed uses this
 * state in order: a recent wake, a switch from another activity, then a launch or return from
 * outside. install registers both sources once per Application.
 */
package com.dorlarex.reader.ui

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import com.dorlarex.reader.epd.EpdBridgeBackend
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.WeakHashMap

object ScreenCleans : Application.ActivityLifecycleCallbacks {

  interface CleansItself {

    fun screenReturned()
  }

  /**
   * Weak keys let destroyed activities drop out even without an explicit remove.
   */
  private val fresh = Collections.newSetFromMap(WeakHashMap<Activity, Boolean>())

  private val resumed = Collections.newSetFromMap(WeakHashMap<Activity, Boolean>())

  private var lastPaused: WeakReference<Activity>? = null
  private var fromOutside = false

  private var slept = false
  private var onAt = 0L

  const val WAKE_RETURN_MS = 60_000L

  /**
   * True only when the latest resume moved from a CleansItself activity to one that is not; every
   * resume resets it first.
   */
  var backFromReading = false
    private set

  private var app: Application? = null

  private val screenOnOff =
    object : BroadcastReceiver() {
      override fun onReceive(context: Context?, intent: Intent?) {
        when (intent?.action) {
          Intent.ACTION_SCREEN_OFF -> {
            slept = true
            onAt = 0L
          }
          Intent.ACTION_SCREEN_ON -> {
            onAt = SystemClock.uptimeMillis()
            // A screen-on with no screen-off before it only records onAt.
            if (!slept) return
            // With no live resumed activity, slept stays true and onActivityResumed later treats
            // the resume as the wake.
            val live = resumed.firstOrNull { !it.isFinishing } ?: return
            slept = false
            woke(live)
          }
        }
      }
    }

  fun install(a: Application) {
    // Installing the same app again does nothing; for a different app the old callbacks and
    // receiver are removed first.
    if (app === a) return
    app?.let {
      it.unregisterActivityLifecycleCallbacks(this)
      runCatching { it.unregisterReceiver(screenOnOff) }
    }
    app = a
    lastPaused = null
    fresh.clear()
    resumed.clear()
    fromOutside = false
    slept = false
    onAt = 0L
    a.registerActivityLifecycleCallbacks(this)
    val screen =
      IntentFilter().apply {
        addAction(Intent.ACTION_SCREEN_OFF)
        addAction(Intent.ACTION_SCREEN_ON)
      }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      a.registerReceiver(screenOnOff, screen, Context.RECEIVER_NOT_EXPORTED)
    } else {
      a.registerReceiver(screenOnOff, screen)
    }
  }

  private fun woke(activity: Activity) {
    if (!EpdBridgeBackend.darkPages) return
    if (activity is CleansItself) activity.screenReturned() else PanelClean.screenChanged(activity)
  }

  override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    fresh.add(activity)
  }

  override fun onActivityPaused(activity: Activity) {
    lastPaused = WeakReference(activity)
    resumed.remove(activity)
  }

  override fun onActivityStopped(activity: Activity) {
    // The next resume counts as coming from outside only if nothing is still resumed and the stop
    // is not a configuration change.
    if (resumed.isEmpty() && !activity.isChangingConfigurations) fromOutside = true
  }

  override fun onActivityResumed(activity: Activity) {
    resumed.add(activity)
    backFromReading = false

    if (activity.isFinishing) return
    val wasFresh = fresh.remove(activity)

    val before = lastPaused?.get()
    lastPaused = null
    val cameFromOutside = fromOutside
    fromOutside = false

    // A resume shortly after the screen came back on counts as a wake, not a screen change.
    val seenScreen = onAt > 0L
    val justWoke =
      slept && seenScreen && !wasFresh && SystemClock.uptimeMillis() - onAt < WAKE_RETURN_MS
    // slept is cleared once a screen-on has been seen, even when the resume came too late to count
    // as a wake.
    if (seenScreen) slept = false

    if (justWoke) {
      woke(activity)
      return
    }
    if (before != null && before !== activity && !cameFromOutside) {
      if (activity !is CleansItself) {
        backFromReading = before is CleansItself
        if (EpdBridgeBackend.darkPages && !backFromReading) {
          PanelClean.screenTurned(activity)
        } else {
          PanelClean.screenChanged(activity)
        }
        return
      }
      // A freshly created CleansItself activity is not told the screen returned.
      if (!wasFresh) activity.screenReturned()
      return
    }
    if (EpdBridgeBackend.darkPages || activity is CleansItself) {
      // Non-CleansItself activities resumed with no prior pause or from outside get darkFinish;
      // CleansItself activities get no call here.
      if (activity !is CleansItself && (before == null || cameFromOutside)) PanelClean.darkFinish(activity)
    } else {
      PanelClean.launched(activity)
    }
  }

  override fun onActivityDestroyed(activity: Activity) {
    fresh.remove(activity)
    resumed.remove(activity)
  }

  override fun onActivityStarted(activity: Activity) {}

  override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
