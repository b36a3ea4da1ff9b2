/*
 * Builds a scrolling screen that lists the offered dictionaries with Get or Remove buttons, plus a
 * row for choosing a StarDict folder with the system document-tree picker. build() redraws every
 * row from the current Dictionary state whenever anything changes. While any row shows a download,
 * the tick runnable on the main handler refreshes that row's status text once a second, and
 * rebuilds the list when a download ends. The resumed flag and progressLines map are shared
 * between build and tick, so the tick runs only while the screen is in front and a download is
 * visible.
 */
package com.dorlarex.reader.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.dorlarex.reader.data.Prefs
import com.dorlarex.reader.dict.Dictionary

/**
 * Lists the dictionaries that can be downloaded or removed, and the user's
 * own StarDict folder. Rows of downloads in progress show their progress.
 */
class DictionariesActivity : Activity() {

    private lateinit var prefs: Prefs
    private lateinit var body: LinearLayout
    private val main = Handler(Looper.getMainLooper())
    /**
     * Set in onResume and cleared in onPause; build posts the tick only while this is true, and
     * the tick stops at once when it is false.
     */
    private var resumed = false
    /** key -> row status line for the downloads in flight, for the heartbeat. */
    private val progressLines = HashMap<String, TextView>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Dark mode is chosen before any Design view below is created.
        Design.setDark(Prefs(this).darkMode)
        prefs = Prefs(this)

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Design.PAPER)
        }
        Eink.insetForStatusBar(root)

        root.addView(Design.header(this, "Dictionaries") { finish() })
        root.addView(Design.hairline(this))

        body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val scroll = InkScroll(this).apply {
            addView(body)
            isVerticalScrollBarEnabled = false
            // A height of 0 with weight 1 makes the scroll fill whatever space is left under the
            // header and hairline.
            layoutParams = LinearLayout.LayoutParams(-1, 0, 1f)
        }
        root.addView(scroll)

        setContentView(root)
    }

    override fun onResume() {
        super.onResume()
        // Set before build() so that build can start the tick if a download is already running.
        resumed = true
        Dictionary.clearLeftovers(this)
        build()
        // Report installs that failed since the last look.
        for (offer in Dictionary.OFFERS) {
            Dictionary.takeFailure(offer.key)?.let {
                PanelClean.toast(this, "Could not add ${offer.name}: $it", true)
            }
        }
    }

    override fun onPause() {
        resumed = false
        main.removeCallbacks(tick)
        super.onPause()
    }

    private fun build() {
        // Both the views and progressLines are emptied, because every build registers again the
        // status lines of the rows that are still downloading.
        body.removeAllViews()
        progressLines.clear()

        body.addView(Design.sectionLabel(this, "Available to download"))
        for (offer in Dictionary.OFFERS) {
            val installed = Dictionary.installed(this, offer.key)
            val progress = Dictionary.progress(offer.key)
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(
                    Design.dp(context, 20f), Design.dp(context, 12f),
                    Design.dp(context, 20f), Design.dp(context, 12f)
                )
            }
            val text = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
            }
            text.addView(Design.text(this, offer.name, 15.5f, weight = 500))
            text.addView(Design.text(
                this, offer.about, 13f, weight = 400, color = Design.SECONDARY
            ).apply {
                setPadding(0, Design.dp(context, 3f), 0, 0)
                setLineSpacing(0f, 1.25f)
            })
            // While downloading, the progress text replaces the size. Otherwise integer division
            // applies: 2_500_000 bytes shows "2 MB" and 450_000 shows "450 KB".
            val sizeText = progress?.let { progressText(it) }
                ?: if (offer.bytes >= 1_000_000L) "${offer.bytes / 1_000_000} MB"
                else "${offer.bytes / 1000} KB"
            text.addView(Design.text(
                this, sizeText, 12f, weight = 400, color = Design.TERTIARY
            ).apply { setPadding(0, Design.dp(context, 4f), 0, 0) }
                .also { if (progress != null) progressLines[offer.key] = it })
            row.addView(text)

            val busy = progress != null
            // busy is checked before installed, so a row that is downloading shows "…" whether or
            // not it is installed.
            val action = when {
                busy -> "…"
                installed -> "Remove"
                else -> "Get"
            }
            val button = Design.text(
                this, action, 13.5f, weight = 500,
                color = if (installed || busy) Design.INK else Design.PAPER
            ).apply {
                gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(
                    Design.dp(context, 78f), Design.dp(context, 36f)
                ).apply { leftMargin = Design.dp(context, 12f) }
                background = GradientDrawable().apply {
                    cornerRadius = Design.dpf(context, 10f)
                    setColor(if (installed || busy) Design.PAPER else Design.INK)
                    setStroke(Design.dp(context, 1f), if (busy) Design.OUTLINE else Design.INK)
                }
                setOnClickListener {
                    // While any install is running, every button ignores taps, Remove included.
                    if (Dictionary.anyInstalling()) return@setOnClickListener
                    if (installed) {
                        Dictionary.remove(this@DictionariesActivity, offer.key)
                        // Rebuilds so this row changes back to Get.
                        build()
                    } else {
                        download(offer)
                    }
                }
            }
            row.addView(button)
            body.addView(row)
            body.addView(Design.rowRule(this))
        }

        body.addView(Design.sectionLabel(this, "Your own folder"))
        val own = if (prefs.dictionaryDir.isBlank()) "Not set" else "Set"
        body.addView(Design.choiceRow(
            this, "StarDict folder", "", own, false
        ) {
            try {
                // Request code 7 is the one onActivityResult matches.
                startActivityForResult(
                    Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 7
                )
                AppOpens.expectReturn()
            } catch (e: ActivityNotFoundException) {
                PanelClean.toast(this, "No file picker on this reader")
            }
        })
        body.addView(Design.rowRule(this))
        if (prefs.dictionaryDir.isNotBlank()) {
            body.addView(Design.choiceRow(
                this, "Forget the folder", "", "", false, false, false
            ) {
                // Clearing the preference and then rebuilding turns the folder row to "Not set"
                // and drops this row.
                prefs.dictionaryDir = ""
                Dictionary.forget()
                build()
            })
            body.addView(Design.rowRule(this))
        }

        body.addView(View(this).apply {
            layoutParams = LinearLayout.LayoutParams(-1, Design.dp(context, 30f))
        })

        // Keep the progress lines ticking while downloads are running.
        main.removeCallbacks(tick)
        // Removing the callback first keeps at most one tick pending however often build runs.
        // When paused, no tick is posted, and the build in onResume restarts it.
        if (progressLines.isNotEmpty() && resumed) main.postDelayed(tick, TICK_MS)
    }

    private fun download(offer: Dictionary.Companion.Offer) {
        // Rebuilds only when startInstall returns true, so the row turns to "…" and the tick
        // starts.
        if (Dictionary.startInstall(this, offer)) build()
    }

    private fun progressText(p: Dictionary.Companion.Progress): String {
        // Until bytes arrive, no figures are shown. Otherwise whole megabytes are shown: done
        // 12_400_000 of total 48_000_000 gives "Downloading 12 of 48 MB".
        if (p.done <= 0L) return "Downloading…"
        val mb = 1_000_000L
        return "Downloading ${p.done / mb} of ${p.total / mb} MB"
    }

    // Refreshes the progress lines once a second while downloads run.
    private val tick = object : Runnable {
        override fun run() {
            // A tick that runs after pausing does nothing and does not post itself again.
            if (!resumed) return
            // A download has ended: rebuild so its row shows the outcome.
            if (progressLines.keys.any { Dictionary.progress(it) == null }) {
                // The keys are copied before build(), because build clears progressLines and the
                // failures of these downloads still have to be checked.
                val busy = progressLines.keys.toList()
                build()
                // Report the downloads that failed.
                for (key in busy) {
                    Dictionary.takeFailure(key)?.let { reason ->
                        val what = Dictionary.OFFERS.firstOrNull { it.key == key }?.name ?: key
                        PanelClean.toast(this@DictionariesActivity, "Could not add $what: $reason", true)
                    }
                }
            } else {
                for ((key, line) in progressLines) {
                    // A download that ended after the check above is skipped here; the next tick
                    // rebuilds for it.
                    val text = Dictionary.progress(key)?.let { progressText(it) } ?: continue
                    // The text is set only when it differs, so unchanged lines are not redrawn.
                    if (line.text.toString() != text) line.text = text
                }
            }
            // After a rebuild, progressLines holds only the downloads still running; when it is
            // empty the tick stops posting itself.
            if (progressLines.isNotEmpty()) main.postDelayed(this, TICK_MS)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 7 && resultCode == RESULT_OK) {
            val uri = data?.data ?: return
            // A persistable read grant keeps the chosen folder readable after the app restarts.
            contentResolver.takePersistableUriPermission(
                uri, Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
            prefs.dictionaryDir = uri.toString()
            // Dictionary.forget is called whenever the folder changes, as in the forget row,
            // before the list is rebuilt.
            Dictionary.forget()
            build()
        }
    }

    companion object {
        /**
         * Interval between progress refreshes, in milliseconds.
         */
        private const val TICK_MS = 1_000L
    }
}
