/*
 * The settings screen. Every row reads Prefs when it is built and writes Prefs when tapped, and the
 * page is then built again, so what a row shows is always what is saved. The status bar designer is
 * a page of this screen: it lists the six zones with the items placed in them and the hidden ones,
 * and a tapped item opens its own page for its place, tone and size. Back steps up one page.
 */
package com.dorlarex.reader.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.LinearLayout
import com.dorlarex.reader.data.Prefs
import com.dorlarex.reader.data.StatusItem
import com.dorlarex.reader.data.StatusLayout
import com.dorlarex.reader.data.StatusTone
import com.dorlarex.reader.data.StatusZone
import com.dorlarex.reader.plugin.Plugins
import com.dorlarex.reader.plugin.ReaderPlugin

class SettingsActivity : Activity() {

    private lateinit var prefs: Prefs
    private lateinit var head: LinearLayout
    private lateinit var body: LinearLayout
    private lateinit var scroll: InkScroll

    // The theme the views were last built for; a theme chosen elsewhere (or the system's night
    // mode, for "System default") shows on return.
    private var builtDark: Boolean? = null

    /** On the status bar designer's pages. */
    private var designing = false
    /** The item whose own page is shown, on top of the designer. */
    private var item: StatusItem? = null
    /** Set while the user is away granting Do Not Disturb access for quiet while reading. */
    private var quietAsked = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
    }

    override fun onResume() {
        super.onResume()
        // Access is granted in the system's own screen; coming back with it finishes the switch.
        if (quietAsked) {
            quietAsked = false
            if (Quiet.granted(this)) quietOn()
        }
        // A plugin's own screens change what its rows say, so the page is built again on return.
        if (prefs.darkMode != builtDark) show() else build()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() = back()

    /** Builds the whole screen in the current theme; the palette is read only as views are made. */
    private fun show() {
        val dark = prefs.darkMode
        builtDark = dark
        Design.setDark(dark)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Design.PAPER)
        }
        Eink.insetForStatusBar(root)
        head = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(head)
        body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        scroll = InkScroll(this).apply {
            addView(body)
            isVerticalScrollBarEnabled = false
            layoutParams = LinearLayout.LayoutParams(-1, 0, 1f)
        }
        root.addView(scroll)
        setContentView(root)
        build()
    }

    private fun build() {
        val shown = item
        // The header goes with the page: its title, and back steps up from it.
        head.removeAllViews()
        head.addView(Design.header(this, shown?.label ?: if (designing) "Status bar" else "Settings") { back() })
        head.addView(Design.hairline(this))
        body.removeAllViews()
        when {
            shown != null -> itemPage(shown)
            designing -> designerPage()
            else -> mainPage()
        }
        body.addView(View(this).apply { layoutParams = LinearLayout.LayoutParams(-1, Design.dp(context, 30f)) })
    }

    /** Opens another page of this screen at its top. */
    private fun go(designer: Boolean, shown: StatusItem?) {
        designing = designer
        item = shown
        build()
        scroll.scrollTo(0, 0)
    }

    private fun back() = when {
        item != null -> go(true, null)
        designing -> go(false, null)
        else -> finish()
    }

    private fun mainPage() {
        group("Theme", Prefs.THEMES.map { (key, name) ->
            Design.choiceRow(this, name, "", "", prefs.theme == key, chevron = false) {
                prefs.theme = key
                // Every colour on the screen changes, so it is made anew.
                show()
            }
        })
        group("Library view", Prefs.VIEWS.map { v ->
            Design.choiceRow(this, v.replaceFirstChar { it.uppercase() }, "", "", prefs.libraryView == v, chevron = false) {
                prefs.libraryView = v
                build()
            }
        })

        val clean = prefs.cleanEvery
        group("Turning pages", listOfNotNull(
            Design.switchRow(this, "Volume keys turn pages", prefs.volumeKeysTurnPages, true) {
                prefs.volumeKeysTurnPages = !prefs.volumeKeysTurnPages; build()
            },
            Design.switchRow(this, "Taps turn pages", prefs.tapTurnsPages, true) {
                prefs.tapTurnsPages = !prefs.tapTurnsPages; build()
            },
            Design.switchRow(this, "Clean the page", clean > 0, true, "A full refresh now and then clears ghosting") {
                // Switching off keeps the interval in cleanEveryLast, so switching on brings it back.
                if (clean > 0) { prefs.cleanEveryLast = clean; prefs.cleanEvery = 0 }
                else prefs.cleanEvery = prefs.cleanEveryLast
                build()
            },
            if (clean <= 0) null else Design.choiceRow(this, "Clean every", "", turns(clean), false) {
                pick("Clean every", (1..10).toList(), clean, ::turns) { prefs.cleanEvery = it }
            },
        ))

        val granted = Quiet.granted(this)
        group("While reading", listOf(
            Design.choiceRow(this, "Keep page on", "", PageOn.label(prefs.keepPageOnMinutes), false) {
                pick("Keep page on", PageOn.CHOICES, prefs.keepPageOnMinutes, PageOn::label) { prefs.keepPageOnMinutes = it }
            },
            Design.switchRow(this, "Quiet while reading", prefs.quietWhileReading, true,
                if (granted) "Only alarms and media sound while a book is open"
                else "Needs Do Not Disturb access") {
                when {
                    prefs.quietWhileReading -> { prefs.quietWhileReading = false; Quiet.switchedOff(this); build() }
                    Quiet.granted(this) -> quietOn()
                    else -> askQuiet()
                }
            },
            Design.switchRow(this, "Progress line", prefs.showProgressLine, true) {
                prefs.showProgressLine = !prefs.showProgressLine; build()
            },
            Design.switchRow(this, "Clock with turns", prefs.clockWithTurns, true) {
                prefs.clockWithTurns = !prefs.clockWithTurns; build()
            },
            Design.choiceRow(this, "Status bar", "What the bars above and below the page show", "", false) {
                go(true, null)
            },
        ))
        group("Dictionaries", listOf(
            Design.choiceRow(this, "Dictionaries", "Download, remove, or use your own", "", false) {
                startActivity(Intent(this, DictionariesActivity::class.java))
            },
        ))
        for (p in Plugins.all) {
            body.addView(Design.sectionLabel(this, p.name))
            val part = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
            body.addView(part)
            plugin(p, part)
        }
    }

    /** Builds [p]'s own rows into [part]; its rebuild builds only that part again. */
    private fun plugin(p: ReaderPlugin, part: LinearLayout) {
        part.removeAllViews()
        p.settings(this, part) { plugin(p, part) }
    }

    private fun quietOn() {
        prefs.quietWhileReading = true
        Quiet.switchedOn(this)
        build()
    }

    /** Sends the user to the system's Do Not Disturb access list; onResume switches quiet on. */
    private fun askQuiet() {
        try {
            startActivity(Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS))
            quietAsked = true
            AppOpens.expectReturn()
        } catch (e: ActivityNotFoundException) {
            PanelClean.toast(this, "No Do Not Disturb settings on this reader")
        }
    }

    private fun designerPage() {
        val layout = prefs.statusLayout
        group("Bars", listOf(true, false).map { top ->
            Design.switchRow(this, if (top) "Top bar" else "Bottom bar", layout.on(top), true) {
                edit { it.setOn(top, !it.on(top)) }
            }
        })
        for (zone in StatusZone.entries) {
            val items = layout.items(zone)
            group(zoneName(zone), items.map { itemRow(layout, it) }
                .ifEmpty { listOf(Design.choiceRow(this, "Empty", "", "", false, chevron = false, strong = false) {}) })
        }
        if (layout.hidden.isNotEmpty()) group("Hidden", layout.hidden.map { itemRow(layout, it) })
    }

    private fun itemRow(layout: StatusLayout, i: StatusItem) =
        Design.choiceRow(this, i.label, look(layout, i), "", false) { go(true, i) }

    private fun look(layout: StatusLayout, i: StatusItem) =
        "${toneName(layout.tone(i))} · size ${layout.size(i)}"

    private fun itemPage(i: StatusItem) {
        val layout = prefs.statusLayout
        val at = layout.zoneOf(i)
        group("Place", StatusZone.entries.map { z ->
            Design.choiceRow(this, zoneName(z), "", "", at == z, chevron = false) { edit { it.move(i, z) } }
        } + Design.choiceRow(this, "Hidden", "", "", at == null, chevron = false) { edit { it.remove(i) } })
        group("Tone", StatusTone.entries.map { t ->
            Design.choiceRow(this, toneName(t), "", "", layout.tone(i) == t, chevron = false) { edit { it.setTone(i, t) } }
        })
        // step leaves the size as it is at either end of the ladder.
        group("Size ${layout.size(i)}", listOf(1 to "Larger", -1 to "Smaller").map { (by, name) ->
            Design.choiceRow(this, name, "", "", false, chevron = false, strong = false) { edit { it.step(i, by) } }
        })
    }

    /** Changes the saved layout, which the reader reads when it shows a page. */
    private fun edit(change: (StatusLayout) -> Unit) {
        val layout = prefs.statusLayout
        change(layout)
        prefs.statusLayout = layout
        build()
    }

    /** [label] over [rows], with a rule between each two. */
    private fun group(label: String, rows: List<View>) {
        body.addView(Design.sectionLabel(this, label))
        rows.forEachIndexed { n, row ->
            if (n > 0) body.addView(Design.rowRule(this))
            body.addView(row)
        }
    }

    /** One of [values] chosen in a dialog and saved by [set]; the page is then built again. */
    private fun pick(title: String, values: List<Int>, now: Int, label: (Int) -> String, set: (Int) -> Unit) {
        Design.dialog(this).setTitle(title)
            .setSingleChoiceItems(values.map(label).toTypedArray(), values.indexOf(now)) { d, which ->
                set(values[which])
                d.dismiss()
                build()
            }.show()
    }

    private fun turns(n: Int) = if (n == 1) "1 turn" else "$n turns"

    // TOP_LEFT reads "Top left".
    private fun zoneName(z: StatusZone) = z.name.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() }

    private fun toneName(t: StatusTone) = if (t == StatusTone.INK) "Ink" else "Grey"
}
