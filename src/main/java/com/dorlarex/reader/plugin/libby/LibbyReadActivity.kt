package com.dorlarex.reader.plugin.libby

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.GestureDetector
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.dorlarex.reader.data.Prefs
import com.dorlarex.reader.epd.UpdateQuality
import com.dorlarex.reader.ui.Design
import com.dorlarex.reader.ui.InkScroll
import com.dorlarex.reader.ui.PanelClean
import java.util.concurrent.Executors
import org.json.JSONObject
import org.json.JSONTokener

/**
 * A Libby loan in Libby's own web reader. The loan's read pass (LibbyApi.openLoan) is loaded into
 * a WebView; without a connection a copy kept for offline opens from the WebView's cache instead
 * (OfflineOpen). Libby's static files come from LibbyStatic. Taps and volume keys turn the page
 * through the page's script, the bars show the contents and marked places, and the percent read is
 * kept for the shelf.
 *
 * What this screen asks of the page is in the scripts below: Libby's renderer keeps a `reader`
 * object that says where it stands, lists its contents and marks, turns and goes, and keeps the
 * whole book in the cache.
 */
open class LibbyReadActivity : Activity() {

    /** Works without a window of its own, as a download does. */
    open val unseen = false

    val main = Handler(Looper.getMainLooper())
    var web: WebView? = null
        private set
    /** Set once the WebView is destroyed: late answers leave it alone. */
    var webGone = false
        private set

    /** Where the page stands, as it last said. */
    class Where(val percent: Int = 0, val turning: Boolean = false, val chapter: String = "")
    var where = Where()
        private set

    /** A place in the contents or one the reader marked in Libby. */
    class Mark(val label: String, val percent: Int)

    /** Bumped by every turn, so an older turn's settling stops. */
    var turnSeq = 0
        private set
    var settleTries = 0

    private lateinit var store: LibbyStore
    private val worker = Executors.newSingleThreadExecutor()
    private val titleId get() = intent.getStringExtra("title").orEmpty()
    private val cardId get() = intent.getStringExtra("card").orEmpty()
    /** The address loaded, which a copy kept for offline opens again. */
    private var pass: LibbyApi.ReadPass? = null
    private var probe: LibbyReadJsProbeReceiver? = null
    private var bars: View? = null
    private var foot: View? = null
    private var footLine: TextView? = null
    private var note: TextView? = null

    @SuppressLint("SetJavaScriptEnabled", "ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = LibbyStore(this)
        val w = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = Client()
        }
        web = w
        if (unseen) {
            // Nothing shows and nothing is touched: input goes to the screen underneath.
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        } else {
            Design.dark = Prefs(this).darkMode
            setContentView(FrameLayout(this).apply {
                setBackgroundColor(Design.PAPER)
                addView(w)
                val taps = GestureDetector(this@LibbyReadActivity, object : GestureDetector.SimpleOnGestureListener() {
                    override fun onSingleTapUp(e: MotionEvent): Boolean { tap(e.x / w.width); return true }
                })
                w.setOnTouchListener { _, e -> taps.onTouchEvent(e); true }
                addView(topBar().also { bars = it }, FrameLayout.LayoutParams(-1, -2, Gravity.TOP))
                addView(footBar().also { foot = it }, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
                addView(Design.sheetNote(context, "Opening...").also { note = it },
                    FrameLayout.LayoutParams(-1, -2, Gravity.CENTER))
            })
        }
        // Only a debuggable build lets a broadcast run script in the page, to find out what it holds.
        if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            probe = LibbyReadJsProbeReceiver(this).also {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(it, IntentFilter(PROBE), RECEIVER_EXPORTED)
                else registerReceiver(it, IntentFilter(PROBE))
            }
        }
        open()
    }

    /** Asks Libby for a read pass; without a connection the copy kept for offline, if any. */
    private fun open() {
        val api = LibbyPlugin.api(this)
        val kind = intent.getStringExtra("kind").orEmpty()
        worker.execute {
            val kept = store.offline(titleId)
            val opened = try { api.openLoan(cardId, titleId, kind) }
            catch (e: java.io.IOException) { null }
            catch (e: Exception) { main.post { say(e.message ?: "Libby did not open this book.") }; return@execute }
            main.post {
                if (webGone) return@post
                when (OfflineOpen.decide(opened != null, kept)) {
                    OfflineOpen.Online -> opened?.let { load(it, false) } ?: say(OfflineOpen.notConnected(kept))
                    OfflineOpen.Offline -> load(LibbyApi.ReadPass(kept!!.url, kept.expires), true)
                }
            }
        }
    }

    private fun load(p: LibbyApi.ReadPass, offline: Boolean) {
        pass = p
        // The shelf sorts and marks Libby's loans by when they were last opened to read.
        if (!unseen) store.markOpened(titleId)
        web?.settings?.cacheMode = if (offline) WebSettings.LOAD_CACHE_ELSE_NETWORK else WebSettings.LOAD_DEFAULT
        web?.loadUrl(p.url)
    }

    /** Something went wrong: a download gives up, a reader says why. */
    private fun say(text: String) {
        if (webGone) return
        if (unseen) {
            PanelClean.toast(this, text, true)
            LibbyDownloadActivity.report(titleId, null)
            finish()
            return
        }
        note?.let { it.text = text; it.visibility = View.VISIBLE }
        PanelClean.changed(this, UpdateQuality.CLEAN)
    }

    private inner class Client : WebViewClient() {
        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            val url = request.url
            // A kept file answers from disk; anything else goes out, and a static file is kept for next time.
            return LibbyStatic.answer(this@LibbyReadActivity, url, request.requestHeaders["Origin"])
                ?: null.also { LibbyStatic.keep(this@LibbyReadActivity, url) }
        }

        override fun onPageFinished(view: WebView, url: String) {
            if (webGone) return
            note?.visibility = View.GONE
            refreshWhere { showWhere() }
            // A download for offline that did not finish carries on when the book is opened.
            if (unseen || store.offline(titleId)?.let { it.wanted && !it.stored } == true) keep()
        }
    }

    // ---- the page's script ----

    /** Runs [code] in the page; [then] has its answer as JSON. */
    fun js(code: String, then: (String) -> Unit) {
        web?.takeIf { !webGone }?.evaluateJavascript(code) { then(it ?: "null") }
    }

    fun refreshWhere(then: () -> Unit) = js(WHERE) { r ->
        answer(r)?.let { where = Where(it.optInt("percent"), it.optBoolean("turning"), it.optString("chapter")) }
        then()
    }

    /** A tap at [x], a fraction of the width: the left third goes back, the middle shows the bars. */
    private fun tap(x: Float) = when {
        x in 1f / 3..2f / 3 || !Prefs(this).tapTurnsPages -> showBars(bars?.visibility != View.VISIBLE)
        x < 1f / 3 -> turn(-1)
        else -> turn(1)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val dir = when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_DOWN -> 1
            KeyEvent.KEYCODE_VOLUME_UP -> -1
            else -> 0
        }
        if (dir == 0 || unseen || !Prefs(this).volumeKeysTurnPages) return super.onKeyDown(keyCode, event)
        turn(dir)
        return true
    }

    private fun turn(dir: Int) = moved(TURN.format(dir))

    private fun go(percent: Int) = moved(GO.format(percent))

    /** Runs a move in the page, then waits for it to settle (LibbyReadTurnSettle) before [turned]. */
    private fun moved(code: String) {
        turnSeq++
        settleTries = 0
        js(code) {}
        main.postDelayed(LibbyReadTurnSettle(this), SETTLE_MS)
    }

    /** The page came to rest: the percent is kept, and the panel cleaned as after a turn. */
    fun turned() {
        store.setReadPercent(titleId, where.percent)
        showWhere()
        PanelClean.changed(this, UpdateQuality.TURN)
    }

    private fun showWhere() {
        footLine?.text = listOf(where.chapter, "${where.percent}%").filter { it.isNotBlank() }.joinToString("  \u00b7  ")
    }

    // ---- the bars, the contents and marked places ----

    private fun topBar() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(Design.PAPER)
        visibility = View.INVISIBLE
        addView(Design.header(context, intent.getStringExtra("name").orEmpty()) { finish() })
        addView(LinearLayout(context).apply {
            setPadding(dp(20f), 0, dp(12f), dp(8f))
            addView(pill("Contents") { places() })
            addView(pill("More") { more() })
        })
        addView(Design.hairline(context))
    }

    private fun footBar() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(Design.PAPER)
        visibility = View.INVISIBLE
        addView(Design.hairline(context))
        footLine = Design.text(context, "", 12.5f, 400, Design.SECONDARY).apply {
            setPadding(dp(20f), dp(8f), dp(20f), dp(10f))
        }
        addView(footLine)
    }

    private fun pill(label: String, onTap: () -> Unit) = Design.pillButton(this, label, null, false, onTap).apply {
        layoutParams = LinearLayout.LayoutParams(-2, dp(40f)).apply { rightMargin = dp(8f) }
    }

    private fun showBars(on: Boolean) {
        val shown = if (on) View.VISIBLE else View.INVISIBLE
        bars?.visibility = shown
        foot?.visibility = shown
        PanelClean.changed(this, UpdateQuality.CLEAN, barsRect(), LibbyReadBarsRect(this))
    }

    /** The screen box of both bars, shown or not: what changes when they come and go. */
    fun barsRect(): Rect {
        val box = Rect()
        for (v in listOfNotNull(bars, foot)) {
            val at = IntArray(2).also { v.getLocationOnScreen(it) }
            box.union(at[0], at[1], at[0] + v.width, at[1] + v.height)
        }
        return box
    }

    /** The contents, with the current chapter in view, and the places marked in Libby. */
    private fun places() = js(PLACES) { r ->
        val o = answer(r) ?: return@js
        fun marks(name: String) = o.optJSONArray(name)?.let { a ->
            (0 until a.length()).map { a.getJSONObject(it) }.map { Mark(it.optString("label"), it.optInt("percent")) }
        }.orEmpty()
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val scroll = InkScroll(this).apply { addView(list) }
        val dialog = Design.dialog(this).setView(scroll).setNegativeButton("Close", null).create()
        fun row(m: Mark) = Design.text(this, m.label, 15.5f).apply {
            setPadding(dp(20f), dp(10f), dp(20f), dp(10f))
            setOnClickListener { dialog.dismiss(); go(m.percent) }
        }
        list.addView(Design.sectionLabel(this, "Contents"))
        val contents = marks("contents")
        val here = contents.lastOrNull { it.percent <= where.percent }
        for (m in contents) list.addView(row(m).also { if (m === here) scroll.addOnLayoutChangeListener(LibbyReadTocLayoutListener(scroll, it)) })
        val marked = marks("marks").sortedWith(LibbyReadMarkComparator())
        if (marked.isNotEmpty()) list.addView(Design.sectionLabel(this, "Marked places"))
        for (m in marked) list.addView(row(Mark("${m.label}  \u00b7  ${m.percent}%", m.percent)))
        dialog.show()
    }

    private fun more() {
        val wanted = store.offline(titleId)?.wanted == true
        Design.dialog(this).setItems(arrayOf(if (wanted) "Stop keeping for offline" else "Download for offline")) { _, _ ->
            if (wanted) store.setOffline(titleId, null) else keep()
        }.show()
    }

    // ---- keeping the book for offline ----

    /** Asks the page to keep the whole book, and follows it until it is all stored. */
    private fun keep() {
        val p = pass ?: return
        store.setOffline(titleId, LibbyStore.Offline(cardId, true, false, p.url, p.expires, System.currentTimeMillis()))
        js(KEEP) {}
        // Another finished page asks again: one watch follows the keeping.
        main.removeCallbacks(keeping)
        main.postDelayed(keeping, POLL_MS)
    }

    private val keeping: Runnable = Runnable {
        js(KEPT) { r ->
            if (keptStep(store, titleId, r)) { if (unseen) finish() }
            else main.postDelayed(keeping, POLL_MS)
        }
    }

    // ---- the lifecycle ----

    override fun onStart() {
        super.onStart()
        WebTimers.started(this)
        // A window that shows nothing has to say it is visible, or it must finish before resuming.
        if (unseen) setVisible(true)
    }

    override fun onStop() {
        WebTimers.stopped(this)
        web?.let { WebTimers.pauseIfNoneStarted(it) }
        super.onStop()
    }

    override fun onDestroy() {
        probe?.let { unregisterReceiver(it) }
        main.removeCallbacksAndMessages(null)
        worker.shutdown()
        webGone = true
        web?.let { WebTimers.destroying(it); it.destroy() }
        web = null
        super.onDestroy()
    }

    private fun dp(v: Float) = Design.dp(this, v)

    companion object {
        const val PROBE = "com.dorlarex.reader.LIBBY_JS"
        const val SETTLE_MS = 160L
        const val POLL_MS = 1_000L

        const val WHERE = "JSON.stringify({percent: reader.percent, turning: reader.turning, chapter: reader.chapter})"
        const val TURN = "reader.turn(%d)"
        const val GO = "reader.go(%d)"
        const val PLACES = "JSON.stringify({contents: reader.contents, marks: reader.marks})"
        const val KEEP = "reader.keep()"
        const val KEPT = "JSON.stringify(reader.kept)"

        fun open(ctx: Context, loan: Loan) = ctx.startActivity(Intent(ctx, LibbyReadActivity::class.java)
            .putExtra("card", loan.cardId).putExtra("title", loan.info.id)
            .putExtra("kind", loan.info.kind).putExtra("name", loan.info.title))

        /** evaluateJavascript answers with the JSON of the script's value: a stringified object comes quoted. */
        internal fun answer(r: String?): JSONObject? =
            try { JSONObject(JSONTokener(r).nextValue() as String) } catch (e: Exception) { null }

        /**
         * One look at the page's keeping, `{done, of}`: the watchers hear the progress, and a book
         * kept whole is stored for offline. Returns whether it is done.
         */
        internal fun keptStep(store: LibbyStore, titleId: String, r: String?): Boolean {
            val o = answer(r) ?: return false
            val done = o.optInt("done")
            val of = o.optInt("of")
            if (of <= 0 || done < of) {
                LibbyDownloadActivity.report(titleId, if (of > 0) done * 100 / of else 0)
                return false
            }
            store.offline(titleId)?.let { store.setOffline(titleId, it.copy(stored = true, at = System.currentTimeMillis())) }
            LibbyDownloadActivity.report(titleId, null)
            return true
        }
    }
}
