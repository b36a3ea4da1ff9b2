package com.dorlarex.reader.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Switched on by Quiet.watchRestarts while quiet while reading is on, so that a quiet rule left on
 * when the device went down is switched off after it starts again.
 */
class QuietReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // The process this broadcast started has usually run appStarted from ReaderApp already;
        // it runs once per process, so a second call does nothing.
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) Quiet.appStarted(ctx)
    }
}
