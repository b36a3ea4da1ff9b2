package com.dorlarex.reader.ui

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.util.Collections
import java.util.WeakHashMap

/**
 * Counts the times the app is brought to the foreground. A return announced
 * with [expectReturn] does not count.
 */
object AppOpens : Application.ActivityLifecycleCallbacks {

    /**
     * Weak keys let an activity that is never paused drop out of the set.
     */
    private val resumed = Collections.newSetFromMap(WeakHashMap<Activity, Boolean>())
    private var app: Application? = null
    private var away = true
    private var returnExpected = false
    private val taken = HashMap<String, Int>()

    /** How many times the app has been brought to the foreground. */
    var count = 0
        private set

    fun install(a: Application) {
        val old = app
        // Reinstalling the same Application keeps every count. A different one moves the callbacks
        // and starts over from zero.
        if (old === a) return
        old?.unregisterActivityLifecycleCallbacks(this)
        app = a
        resumed.clear()
        // The first resume after installing counts as an opening.
        away = true
        returnExpected = false
        count = 0
        taken.clear()
        a.registerActivityLifecycleCallbacks(this)
    }

    /** The next return to the foreground does not count. */
    fun expectReturn() {
        returnExpected = true
    }

    /**
     * True once per opening for each [key]: the first call after an opening
     * takes the key, later ones in the same opening return false. Always false
     * before the first opening.
     */
    fun take(key: String): Boolean {
        // taken keeps the count at which each key was last taken. For example, a key taken at
        // count 2 is refused until an opening makes count 3.
        if (count == 0) return false
        val last = taken[key]
        if (last == count) return false
        taken[key] = count
        return true
    }

    override fun onActivityResumed(activity: Activity) {
        resumed.add(activity)
        // An activity change inside an app already in the foreground does not count. It also drops
        // a pending expectReturn so that it cannot swallow a later real opening.
        if (!away) {
            returnExpected = false
            return
        }
        away = false
        if (returnExpected) {
            returnExpected = false
            return
        }
        count++
    }

    override fun onActivityPaused(activity: Activity) {
        // Switching activities pauses A, resumes B and then stops A. By the time A stops, B is in
        // the set, so the app is not marked away.
        resumed.remove(activity)
    }

    override fun onActivityStopped(activity: Activity) {
        // The app is away once nothing of it is resumed, unless the activity is
        // only being recreated for a configuration change.
        if (resumed.isEmpty() && !activity.isChangingConfigurations) away = true
    }

    override fun onActivityDestroyed(activity: Activity) {
        resumed.remove(activity)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
