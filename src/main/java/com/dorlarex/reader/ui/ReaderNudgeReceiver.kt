/*
 * Each broadcast flips the reader's nudge view between alpha 1 and 0.4 and invalidates it so it
 * redraws.
 */
package com.dorlarex.reader.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

internal class ReaderNudgeReceiver(private val activity: ReaderActivity) : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    activity.nudgeView.alpha =
      if (activity.nudgeView.alpha < 0.5f) 1f else 0.4f
    activity.nudgeView.invalidate()
    Log.i("Reader", "nudge: one more frame")
  }
}
