package com.dorlarex.reader.epd

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.util.Collections
import java.util.WeakHashMap

/**
 * Whether the APP is in front — any resumed activity, in OUR process.
 */
object InFront : Application.ActivityLifecycleCallbacks {

    private var app: Application? = null
    /**
     * Weak keys let an activity that is never paused be collected instead of kept alive by this
     * set.
     */
    private val resumed: MutableSet<Activity> =
        Collections.newSetFromMap(WeakHashMap())

    /**
     * Volatile so callers of any on other threads read the latest count.
     */
    @Volatile
    private var count = 0

    /**
     * Hook into the process. Idempotent: installing the same Application
     * again does nothing; a different one replaces the previous
     * registration and starts the count from zero.
     */
    fun install(a: Application) {
        // Identity check: the same instance returns early, so callbacks are never registered
        // twice.
        if (app === a) return
        // Drop the old registration first, or both Applications would keep updating the set.
        app?.unregisterActivityLifecycleCallbacks(this)
        app = a
        resumed.clear()
        count = 0
        a.registerActivityLifecycleCallbacks(this)
    }

    /**
     * False = nothing of ours is resumed. When not installed, this
     * reports true.
     */
    val any: Boolean get() = app == null || count > 0

    /** Is THIS activity resumed? True when not installed. */
    fun resumed(a: Activity): Boolean = app == null || resumed.contains(a)

    override fun onActivityResumed(activity: Activity) {
        // Count copies the set size, so resuming the same activity twice still counts once.
        resumed.add(activity); count = resumed.size
    }

    override fun onActivityPaused(activity: Activity) {
        // Pausing an activity not in the set leaves count unchanged; it never goes negative.
        resumed.remove(activity); count = resumed.size
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
