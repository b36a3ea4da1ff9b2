// Helpers the screen tests share.
package com.dorlarex.reader.ui

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import org.robolectric.Shadows.shadowOf

/** [v] and every view under it, depth first. */
fun views(v: View): List<View> =
    listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

/** The nearest view around [v] that takes taps: the row or button a label stands in. */
fun tappable(v: View): View = generateSequence(v) { it.parent as? View }.first { it.hasOnClickListeners() }

/** Lets the main thread run what the workers posted until [done]; fails after 20 s. */
fun until(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "waited 20 s" }
        Thread.sleep(10)
    }
}
