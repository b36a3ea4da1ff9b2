/*
 * Waits for a layout pass in which the scroll view and target both have height, then scrolls once
 * and detaches itself.
 */
package com.dorlarex.reader.ui

import android.view.View

internal class ScrollWhenLaidOut(
  private val scroll: InkScroll,
  private val target: View,
) : View.OnLayoutChangeListener {
  override fun onLayoutChange(
    v: View,
    left: Int,
    top: Int,
    right: Int,
    bottom: Int,
    oldLeft: Int,
    oldTop: Int,
    oldRight: Int,
    oldBottom: Int,
  ) {
    if (scroll.height > 0 && target.height > 0) {
      scroll.removeOnLayoutChangeListener(this)

      // Example: target top 500 and height 100 scrolls to 400, which puts the target one height
      // below the viewport top.
      scroll.scrollTo(0, (target.top - target.height).coerceAtLeast(0))
    }
  }
}
