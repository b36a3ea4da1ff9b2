/*
 * Watches the app's night-mode bits and, when they flip, disables then re-enables a launcher alias
 * component after a two-second quiet period. install calls start to record the current mode, then
 * registers a callback that passes each configuration change to configChanged. The shared state is
 * night, the last mode seen or -1 before any is known, and pending, the delayed redraw not yet
 * run. A new change cancels that redraw and posts another.
 */
package com.dorlarex.reader

import android.app.Application
import android.content.ComponentCallbacks
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper

object IconTheme {
    private const val ALIAS = "com.dorlarex.reader.IconRefresh"
    private val main = Handler(Looper.getMainLooper())

    /**
     * -1 marks the mode as unknown, because the masked night bits are never negative.
     */
    private var night = -1
    private var pending: Runnable? = null

    fun start(ctx: Context) {
        if (night < 0) night = ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
    }

    fun install(app: Application) {
        start(app)
        app.registerComponentCallbacks(object : ComponentCallbacks {
            override fun onConfigurationChanged(c: Configuration) = configChanged(app, c)
            @Deprecated("") override fun onLowMemory() {}
        })
    }

    fun configChanged(ctx: Context, c: Configuration) {
        val started = night
        // The first mode seen is only stored, so no redraw follows.
        if (started < 0) { night = c.uiMode and Configuration.UI_MODE_NIGHT_MASK; return }

        val now = c.uiMode and Configuration.UI_MODE_NIGHT_MASK
        if (now == started) return
        night = now

        // Debounce: only the last night-mode change within 2 s triggers a redraw.
        val app = ctx.applicationContext
        pending?.let(main::removeCallbacks)
        pending = Runnable { pending = null; redraw(app) }.also { main.postDelayed(it, 2_000) }
    }

    // Disabling and re-enabling the alias component makes the launcher reload the icon.
    private fun redraw(ctx: Context) {
        val alias = ComponentName(ctx.packageName, ALIAS)
        try {
            val pm = ctx.packageManager
            pm.setComponentEnabledSetting(alias, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
            pm.setComponentEnabledSetting(alias, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
        } catch (_: Exception) {}  // best-effort
    }
}
