/*
 * Re-checks every SETTLE_MS until the page stops turning, or after twelve re-posts, then calls
 * turned.
 */
package com.dorlarex.reader.plugin.libby

class LibbyReadTurnSettle(private val activity: LibbyReadActivity) : Runnable {
    override fun run() {
        val seq = activity.turnSeq
        activity.refreshWhere {
            // A newer turn has begun, so this check is dropped.
            if (seq != activity.turnSeq) return@refreshWhere
            if (!activity.where.turning || activity.settleTries++ >= 12) activity.turned()
            else activity.main.postDelayed(this, LibbyReadActivity.SETTLE_MS)
        }
    }
}
