/*
 * Scrolls the contents list, once it is laid out, to bring the heading into view, then stops
 * listening.
 */
package com.dorlarex.reader.plugin.libby

import android.view.View
import com.dorlarex.reader.ui.InkScroll

class LibbyReadTocLayoutListener(
    private val scroll: InkScroll,
    private val heading: View,
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        v: View, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, or: Int, ob: Int,
    ) {
        // Before both have a height, the heading's place is not yet known.
        if (scroll.height <= 0 || heading.height <= 0) return
        scroll.removeOnLayoutChangeListener(this)
        scroll.scrollTo(0, (heading.top - heading.height).coerceAtLeast(0))
    }
}
