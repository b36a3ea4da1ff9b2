/*
 * Shows the Libby plugin screen: a header, a search field, a scrolling body and a footer status
 * line. It hands a Host to LibbyTab, which fills the body and calls back to redraw, show status,
 * set the query or open a book. Each redraw empties the body, lets the tab render it again, then
 * asks PanelClean to update the panel, either over the page area or as a clean update with no
 * fixed region. The Host's live flag is cleared in onDestroy, so later callbacks from the tab do
 * nothing. The theme is fixed when the views are built, and a change seen on resume recreates the
 * activity.
 */
package com.dorlarex.reader.plugin.libby

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.dorlarex.reader.data.Prefs
import com.dorlarex.reader.epd.UpdateQuality
import com.dorlarex.reader.plugin.ReaderPlugin
import com.dorlarex.reader.ui.Design
import com.dorlarex.reader.ui.Eink
import com.dorlarex.reader.ui.InkScroll
import com.dorlarex.reader.ui.PanelClean
import com.dorlarex.reader.ui.ReaderActivity

class LibbyActivity : Activity() {
    /**
     * Kept so onDestroy can mark it no longer live.
     */
    private var host: Host? = null
    /**
     * Null until onCreate ends, so the ?. calls do nothing before then.
     */
    private var tab: LibbyTab? = null
    private lateinit var body: LinearLayout
    private lateinit var scroll: ScrollView
    private lateinit var searchField: EditText
    private lateinit var foot: LinearLayout
    private lateinit var statusLine: TextView

    // The theme the body was last built for. onResume rebuilds after a return if it has moved.
    private var builtDark = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ctx: Context = this
        builtDark = Prefs(ctx).darkMode
        // Set before any view is made, so every color read below matches the saved theme.
        Design.dark = builtDark
        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Design.PAPER)
            Eink.insetForStatusBar(this)
        }
        root.addView(
            Design.header(ctx, "Libby") {
                // Goes through onBackPressed so the tab can take the press first.
                onBackPressed()
            },
        )
        Design.field(ctx, "Search", Design.Icon.SEARCH).also { field ->
            searchField = Design.fieldEdit(field).apply {
                inputType = InputType.TYPE_CLASS_TEXT
                imeOptions = EditorInfo.IME_ACTION_SEARCH
                setOnEditorActionListener { v, actionId, event ->
                    if (event == null || event.action == KeyEvent.ACTION_DOWN) {
                        tab?.search(v.text.toString())
                        (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager)
                            .hideSoftInputFromWindow(v.windowToken, 0)
                    }
                    // Returns true for every action, including the key-up, so the field does no
                    // further handling.
                    true
                }
            }
            root.addView(
                field,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    Design.dp(ctx, 48f),
                ).apply { setMargins(Design.dp(ctx, 20f), Design.dp(ctx, 6f), Design.dp(ctx, 20f), 0) },
            )
        }
        body = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        scroll = InkScroll(ctx).apply {
            addView(body)
            // A height of 0 with weight 1 gives the scroll whatever space the header, field and
            // footer leave.
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f,
            )
            isVerticalScrollBarEnabled = false
        }
        root.addView(scroll)
        foot = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            addView(Design.hairline(ctx))
            statusLine = Design.text(ctx, "", 12.5f, 400, Design.SECONDARY).apply {
                setPadding(Design.dp(ctx, 20f), Design.dp(ctx, 8f), Design.dp(ctx, 20f), Design.dp(ctx, 10f))
                // Hidden until the tab sends a status.
                visibility = View.GONE
            }
            addView(statusLine)
        }
        root.addView(foot)
        setContentView(root)
        val h = Host()
        host = h
        // Built last, once the views it may touch exist.
        tab = LibbyTab(h)
    }

    override fun onResume() {
        super.onResume()
        // A view built under the opposite theme is rebuilt rather than patched.
        if (Prefs(this).darkMode != builtDark) { recreate(); return }
        refresh()
        tab?.resumed()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The tab handles back first. The activity closes only when the tab returns false or is
        // null.
        if (tab?.back() == true) return
        super.onBackPressed()
    }

    override fun onDestroy() {
        // live goes false before the tab closes, so callbacks made while closing are ignored.
        host?.live = false
        tab?.close()
        super.onDestroy()
    }

    private fun refresh() {
        val t = tab ?: return
        // render always appends into an empty body.
        body.removeAllViews()
        searchField.hint = t.searchHint
        t.render(body)
    }

    // The region the page occupies, read off the laid-out views rather than assumed to be the
    // whole window.
    private fun pageArea(): Rect? {
        // The field's container marks the top of the page. Before layout, positions mean nothing,
        // so null is returned.
        val above = searchField.parent as? View ?: return null
        if (!above.isLaidOut || !foot.isLaidOut) return null
        val top = IntArray(2).run { above.getLocationOnScreen(this); this[1] }
        val hairline = IntArray(2).run { foot.getLocationOnScreen(this); this[1] }
        // The area ends at the footer, and never more than nine tenths of the window below its top.
        val decor = window.decorView.height
        // With a 1000 px window and a top of 150, the cap is 900 + 150 - 1 = 1049, so a footer at
        // 940 ends the area at 940.
        return Rect(0, top, window.decorView.width, minOf(hairline, decor * 9 / 10 + top - 1))
    }

    // Repaints the band at the bottom of the window where the status line sits.
    private fun lineChanged() {
        val decor = window.decorView.height
        // A height of zero means the window is not laid out yet, so there is nothing to repaint.
        if (decor <= 0) return
        PanelClean.changed(
            this,
            UpdateQuality.TEXT,
            Rect(0, decor - Design.dp(this, LINE_BAND_DP), window.decorView.width, decor),
        )
    }

    private inner class Host : ReaderPlugin.Host {
        var live = true
        override val activity: Activity get() = this@LibbyActivity
        /**
         * A plain redraw is the non-clean update.
         */
        override fun redraw() = redraw(false)

        override fun redraw(clean: Boolean) {
            // Ignored once the activity is destroyed.
            if (!live) return
            // A clean redraw also returns the list to its top.
            if (clean) scroll.scrollTo(0, 0)
            refresh()
            if (clean) {
                // pageArea is also passed as a function, so the region can be read again when
                // PanelClean calls it.
                PanelClean.changed(this@LibbyActivity, UpdateQuality.CLEAN, null) { pageArea() }
            } else {
                PanelClean.changed(
                    this@LibbyActivity, UpdateQuality.TEXT, pageArea(),
                ) { pageArea() }
            }
        }

        override fun openBook(id: Long) = ReaderActivity.open(this@LibbyActivity, id)

        override fun status(text: String?) {
            if (!live) return
            // Text and visibility are compared as a pair. Setting the same message twice repaints
            // nothing.
            val before = statusLine.text.toString() to statusLine.visibility
            statusLine.text = text ?: ""
            // Only null hides the line. An empty string still shows it.
            statusLine.visibility = if (text == null) View.GONE else View.VISIBLE
            if (before != statusLine.text.toString() to statusLine.visibility) lineChanged()
        }

        override fun setQuery(text: String) {
            if (!live) return
            // Text is set only when it differs, so echoing the current query does not reset the
            // cursor.
            if (searchField.text.toString() != text) searchField.setText(text)
        }
    }

    private companion object {
        // Height of the band at the bottom of the window that holds the status line.
        const val LINE_BAND_DP = 72f
    }
}
