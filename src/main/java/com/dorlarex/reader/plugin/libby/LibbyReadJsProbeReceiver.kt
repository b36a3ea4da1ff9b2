package com.dorlarex.reader.plugin.libby

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Runs the JavaScript sent in the "js" extra in the live WebView and logs the result.
 */
class LibbyReadJsProbeReceiver(private val activity: LibbyReadActivity) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        val code = intent?.getStringExtra("js") ?: return
        activity.web?.takeIf { !activity.webGone }?.let { activity.js(code) { r -> Log.i("LibbyRead", "js probe: $r") } }
    }
}
