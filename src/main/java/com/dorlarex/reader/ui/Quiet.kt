/*
 * Switches an automatic Do Not Disturb rule on while a book is read, and off soon after the reader
 * leaves it. reading turns the rule on if the preference is set and policy access is granted. away
 * either ends it at once when the screen is not interactive, or schedules end after LINGER_MS on
 * the main looper and registers a screen-off receiver that ends it sooner. The flag on, the
 * pending runnable and the registered receiver are shared state, and stopLinger clears the last
 * two before each change. appStarted switches off a rule left active from an earlier process, and
 * watchRestarts sets the QuietReceiver component's state to match the preference.
 */
package com.dorlarex.reader.ui

import android.app.Activity
import android.app.AutomaticZenRule
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.service.notification.Condition
import android.service.notification.ZenPolicy
import android.util.Log
import androidx.core.content.ContextCompat
import com.dorlarex.reader.data.Prefs

object Quiet {
  /**
   * SystemZen finds its own rule only by matching this condition id, so changing it leaves rules
   * created under the old id unfound.
   */
  val CONDITION: Uri = Uri.parse("condition://com.dorlarex.reader/reading")
  private const val NAME = "Reading"

  const val LINGER_MS = 3_000L

  private const val TAG = "Quiet"
  private val main = Handler(Looper.getMainLooper())

  /**
   * When set, zenFor replaces the system-backed Zen; otherwise zen() builds a new SystemZen on the
   * application context on every call.
   */
  @JvmStatic internal var zenFor: ((Context) -> Zen)? = null

  interface Zen {
    fun granted(): Boolean

    fun set(on: Boolean)

    fun remove()
  }

  private fun zen(ctx: Context): Zen = zenFor?.invoke(ctx) ?: SystemZen(ctx.applicationContext)

  /**
   * Any exception is reported as not granted, including a missing NotificationManager hitting
   * SystemZen's !! during construction.
   */
  fun granted(ctx: Context): Boolean =
    try {
      zen(ctx).granted()
    } catch (_: Exception) {
      false
    }

  /**
   * on becomes true only after set(true) returns without throwing; end, appStarted and reset clear
   * it.
   */
  private var on = false

  private var ending: Runnable? = null

  private var screenOff: Pair<Context, BroadcastReceiver>? = null

  fun reading(a: Activity) {
    // stopLinger runs before the on check, so reopening a book within LINGER_MS cancels the
    // pending end while the rule stays on.
    stopLinger()
    if (on) return

    if (!Prefs(a).quietWhileReading) return

    try {
      val zen = zen(a)
      if (zen.granted()) {
        zen.set(true)
        on = true
        Log.i(TAG, "quiet while reading: on")
      }
    } catch (e: Exception) {
      Log.w(TAG, "quiet while reading: not switched on: $e")
    }
  }

  fun away(a: Activity) {
    if (!on) return
    val ctx = a.applicationContext

    // When the screen is already off, no linger is scheduled and the rule ends immediately.
    if (!interactive(ctx)) {
      end(ctx)
      return
    }

    // Stay quiet a little longer in case the book is reopened; end at once if the screen goes off.
    stopLinger()
    val stop = Runnable {
      ending = null
      end(ctx)
    }
    main.postDelayed(stop, LINGER_MS)
    // Keeping the runnable lets a later reading or end cancel it through stopLinger.
    ending = stop

    val off =
      object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
          end(ctx)
        }
      }
    try {
      ContextCompat.registerReceiver(
        ctx,
        off,
        IntentFilter(Intent.ACTION_SCREEN_OFF),
        ContextCompat.RECEIVER_NOT_EXPORTED,
      )
      // If registration throws, screenOff stays null and only the timer ends the rule.
      screenOff = ctx to off
    } catch (_: Exception) {
    }
  }

  private fun interactive(ctx: Context): Boolean =
    try {
      // A missing PowerManager yields null, and null != false is true, so only an explicit false
      // counts as not interactive.
      ctx.getSystemService(PowerManager::class.java)?.isInteractive != false
    } catch (_: Exception) {
      true
    }

  private fun stopLinger() {
    ending?.let(main::removeCallbacks)
    ending = null
    // Unregisters on the same context used in away; failures are ignored and the field is cleared
    // either way.
    screenOff?.let { (c, r) ->
      try {
        c.unregisterReceiver(r)
      } catch (_: Exception) {
      }
    }
    screenOff = null
  }

  fun end(ctx: Context) {
    stopLinger()
    if (!on) return
    // on is cleared before set(false), so a failed switch-off is not retried by a later end.
    on = false
    try {
      zen(ctx).set(false)
      Log.i(TAG, "quiet while reading: off")
    } catch (e: Exception) {
      Log.w(TAG, "quiet while reading: not switched off: $e")
    }
  }

  fun appStarted(ctx: Context) {
    // started makes repeat calls in one process do nothing; reset clears it.
    if (started) return
    started = true
    on = false
    stopLinger()
    try {
      // A fresh process starts with on false, but a rule switched on earlier may still be active,
      // so it is switched off here when the preference is set.
      val on = Prefs(ctx).quietWhileReading
      watchRestarts(ctx, on)
      if (on) {
        val zen = zen(ctx)
        if (zen.granted()) zen.set(false)
      }
    } catch (_: Throwable) {
    }
  }

  fun switchedOn(ctx: Context) {
    watchRestarts(ctx, true)
  }

  fun switchedOff(ctx: Context) {
    end(ctx)
    try {
      val zen = zen(ctx)
      // remove deletes the whole rule instead of only setting its condition false.
      if (zen.granted()) zen.remove()
    } catch (_: Exception) {
    }
    watchRestarts(ctx, false)
  }

  private var started = false

  internal fun watchRestarts(ctx: Context, on: Boolean) {
    try {
      val pm = ctx.packageManager
      val comp = ComponentName(ctx, QuietReceiver::class.java)
      val want =
        if (on) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        else PackageManager.COMPONENT_ENABLED_STATE_DEFAULT

      // Returning early skips setComponentEnabledSetting when the component is already in the
      // wanted state; DEFAULT falls back to the manifest state.
      if (pm.getComponentEnabledSetting(comp) == want) return
      pm.setComponentEnabledSetting(comp, want, PackageManager.DONT_KILL_APP)
    } catch (_: Exception) {
    }
  }

  internal fun rule(ctx: Context): AutomaticZenRule {
    val policy =
      ZenPolicy.Builder()
        .disallowAllSounds()
        .allowAlarms(true)
        .allowMedia(true)
        .showAllVisualEffects()
        .showPeeking(false)
        .showFullScreenIntent(false)
        .showLights(false)
        .showInAmbientDisplay(false)
        .apply { if (Build.VERSION.SDK_INT >= 35) allowPriorityChannels(false) }
        .build()
    val owner = ComponentName(ctx, SettingsActivity::class.java)
    // On API 35+ the builder also sets the rule type and trigger description; older versions use
    // the deprecated constructor with the same name, owner, condition, policy and filter.
    return if (Build.VERSION.SDK_INT >= 35)
      AutomaticZenRule.Builder(NAME, CONDITION)
        .setConfigurationActivity(owner)
        .setZenPolicy(policy)
        .setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY)
        .setType(AutomaticZenRule.TYPE_IMMERSIVE)
        .setTriggerDescription("While a book is open")
        .setEnabled(true)
        .build()
    else
      @Suppress("DEPRECATION")
      AutomaticZenRule(
        NAME,
        null,
        owner,
        CONDITION,
        policy,
        NotificationManager.INTERRUPTION_FILTER_PRIORITY,
        true,
      )
  }

  private class SystemZen(private val ctx: Context) : Zen {
    private val nm = ctx.getSystemService(NotificationManager::class.java)!!

    override fun granted(): Boolean = nm.isNotificationPolicyAccessGranted

    private fun ours(): String? =
      nm.automaticZenRules.entries
        .firstOrNull { it.value.conditionId == CONDITION }
        ?.key

    override fun set(on: Boolean) {
      // With no rule yet, switching on adds one first, while switching off returns without
      // creating one.
      val id =
        ours() ?: if (on) nm.addAutomaticZenRule(rule(ctx)) else return

      @Suppress("DEPRECATION")
      val condition =
        if (Build.VERSION.SDK_INT >= 35)
          Condition(
            CONDITION,
            "A book is open",
            if (on) Condition.STATE_TRUE else Condition.STATE_FALSE,
            Condition.SOURCE_CONTEXT,
          )
        else Condition(CONDITION, "A book is open", if (on) Condition.STATE_TRUE else Condition.STATE_FALSE)
      nm.setAutomaticZenRuleState(id, condition)
    }

    override fun remove() {
      ours()?.let(nm::removeAutomaticZenRule)
    }
  }

  /**
   * Clearing started too lets appStarted run its cleanup again.
   */
  fun reset() {
    on = false
    started = false
    stopLinger()
  }
}
