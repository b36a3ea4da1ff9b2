package com.dorlarex.reader.plugin.libby

import android.content.Context
import android.content.Intent
import com.dorlarex.reader.ui.PanelClean
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Downloads a title without reading it, to the same place the reader uses, so it is
 * there the next time it is opened.
 */
class LibbyDownloadActivity : LibbyReadActivity() {

    override val unseen = true

    private val watchdog = Runnable {
        if (isFinishing) return@Runnable
        report(intent.getStringExtra("title") ?: "", null)
        PanelClean.toast(this, "Still downloading: it carries on the next time the book is opened", true)
        finish()
    }

    override fun onStart() {
        super.onStart()
        // bounded: after LIMIT_MS the screen gives up, and the download carries on
        // the next time the book is opened.
        window.decorView.postDelayed(watchdog, LIMIT_MS)
    }

    override fun onDestroy() {
        window.decorView.removeCallbacks(watchdog)
        super.onDestroy()
    }

    companion object {
        // progress is passed on to the watchers in steps of this many percent
        const val STEP = 10
        const val LIMIT_MS = 3 * 60_000L

        val progress = ConcurrentHashMap<String, Int>()
        val watchers = CopyOnWriteArrayList<() -> Unit>()

        /** null when done, or given up on. */
        fun report(titleId: String, pct: Int?) {
            val old = progress[titleId]
            if (pct == null) progress.remove(titleId)
            else {
                val p = pct.coerceIn(0, 99)
                // only tell the watchers when the step changes
                if (old != null && p / STEP == old / STEP) return
                progress[titleId] = p
            }
            watchers.forEach { it() }
        }

        fun start(ctx: Context, cardId: String, titleId: String, kind: String, title: String) {
            progress[titleId] = 0
            watchers.forEach { it() }
            ctx.startActivity(Intent(ctx, LibbyDownloadActivity::class.java)
                .putExtra("card", cardId).putExtra("title", titleId)
                .putExtra("kind", kind).putExtra("name", title))
        }
    }
}
