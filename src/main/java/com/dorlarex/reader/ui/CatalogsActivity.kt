/*
 * The web catalogs (OPDS). With no catalog open it lists the user's catalogs, to open, add, change
 * or remove. With one open it shows the feeds walked into, the current one last: a section goes
 * deeper, Back climbs out, More brings the next page, the search field asks the catalog's own
 * search, and a book offers its files, one of which downloads onto the shelf. Feeds load on a
 * thread; build() redraws the whole screen from the state here whenever anything changes.
 */
package com.dorlarex.reader.ui

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.TextView
import com.dorlarex.reader.data.Db
import com.dorlarex.reader.data.Importer
import com.dorlarex.reader.data.Opds
import com.dorlarex.reader.data.Prefs
import java.io.File
import org.xmlpull.v1.XmlPullParserException

class CatalogsActivity : Activity() {

    private lateinit var db: Db
    private lateinit var head: LinearLayout
    private lateinit var body: LinearLayout
    private lateinit var status: TextView
    private val main = Handler(Looper.getMainLooper())

    /** The open catalog; null while the list of catalogs shows. */
    private var catalog: Db.Catalog? = null
    /** The feeds walked into, the current one last. */
    private val path = ArrayList<Level>()
    /** One download at a time: the status line has room for one. */
    private var downloading = false

    /** A feed on the path, under the name it was reached by. */
    private class Level(val title: String) {
        var feed: Opds.Feed? = null
        var error: String? = null
        var busy = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Dark mode is chosen before any Design view below is created.
        Design.setDark(Prefs(this).darkMode)
        db = Db.of(this)

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Design.PAPER)
        }
        Eink.insetForStatusBar(root)
        // The header's title follows the feed, so build() puts a new one in here.
        head = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(head)
        root.addView(Design.hairline(this))
        body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(InkScroll(this).apply {
            addView(body)
            // Height 0 with weight 1 gives the scroll whatever the header and the status line leave.
            layoutParams = LinearLayout.LayoutParams(-1, 0, 1f)
        })
        status = Design.text(this, "", 12.5f, 400, Design.SECONDARY).apply {
            setPadding(Design.dp(context, 20f), Design.dp(context, 8f), Design.dp(context, 20f), Design.dp(context, 10f))
            visibility = View.GONE
        }
        root.addView(status)
        setContentView(root)
        build()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() = back()

    private fun back() {
        when {
            path.size > 1 -> path.removeAt(path.size - 1)
            catalog != null -> { catalog = null; path.clear() }
            else -> { finish(); return }
        }
        build()
    }

    private fun build() {
        head.removeAllViews()
        head.addView(Design.header(this, path.lastOrNull()?.title ?: "Web catalogs") { back() })
        body.removeAllViews()
        val c = catalog
        if (c == null) catalogs() else feed(c, path.last())
    }

    // ---------- the list of catalogs ----------

    private fun catalogs() {
        body.addView(Design.sectionLabel(this, "Your catalogs"))
        for (c in db.catalogs()) {
            body.addView(Design.choiceRow(this, c.name, c.url, "", false) { open(c) }.apply {
                setOnLongClickListener { edit(c); true }
            })
            body.addView(Design.rowRule(this))
        }
        body.addView(Design.choiceRow(this, "Add a catalog", "", "", false, chevron = false) { edit(null) })
        body.addView(Design.sheetNote(this, "Touch and hold a catalog to change or remove it."))
    }

    /** The dialog that adds a catalog when [c] is null, or changes or removes [c]. */
    private fun edit(c: Db.Catalog?) {
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Design.dp(context, 20f), Design.dp(context, 8f), Design.dp(context, 20f), 0)
        }
        val hints = listOf("Name", "Address", "User name, if it asks for one", "Password")
        val values = listOf(c?.name, c?.url, c?.user, c?.pass)
        val edits = hints.indices.map { i ->
            val field = Design.field(this, hints[i], null)
            box.addView(field, LinearLayout.LayoutParams(-1, Design.dp(this, 48f)).apply { topMargin = Design.dp(this@CatalogsActivity, 10f) })
            Design.fieldEdit(field).apply { setText(values[i] ?: "") }
        }
        edits[1].inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
        edits[3].inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        val d = Design.dialog(this).setTitle(if (c == null) "Add a catalog" else "Change the catalog").setView(box)
            .setPositiveButton("Save") { _, _ ->
                val (name, url, user) = edits.map { it.text.toString().trim() }
                if (url.isEmpty()) { PanelClean.toast(this, "A catalog needs its address"); return@setPositiveButton }
                // Without a name the catalog goes by its host.
                val named = name.ifEmpty { Uri.parse(url).host ?: url }
                val pass = edits[3].text.toString()
                if (c == null) db.addCatalog(named, url, user, pass) else db.updateCatalog(c.id, named, url, user, pass)
                build()
            }
            .setNegativeButton("Cancel", null)
        if (c != null) d.setNeutralButton("Remove") { _, _ -> db.deleteCatalog(c.id); build() }
        d.show()
    }

    private fun open(c: Db.Catalog) {
        catalog = c
        path.clear()
        go(c.name) { Opds.fetch(c.url, c.user, c.pass) }
    }

    // ---------- a catalog's feeds ----------

    private fun feed(c: Db.Catalog, level: Level) {
        val f = level.feed
        f?.search?.let { search(c, it) }
        for (e in f?.entries.orEmpty()) {
            val nav = e.navigation
            body.addView(when {
                e.isBook -> Design.choiceRow(this, e.title, e.author, "", false, chevron = false) { offer(c, e) }
                nav != null -> Design.choiceRow(this, e.title, e.summary.take(140), "", false) {
                    go(e.title) { Opds.fetch(nav.href, c.user, c.pass) }
                }
                // Neither a way in nor a file: only its name shows.
                else -> Design.choiceRow(this, e.title, e.summary.take(140), "", false, chevron = false, strong = false) {}
            })
            body.addView(Design.rowRule(this))
        }
        val error = level.error
        when {
            level.busy -> body.addView(Design.sheetNote(this, "Loading…"))
            error != null -> body.addView(Design.sheetNote(this, error))
            f?.next != null -> body.addView(Design.choiceRow(this, "More", "", "", false, chevron = false) {
                load(level) { Opds.append(f, Opds.fetch(f.next, c.user, c.pass)).first }
            })
            f != null && f.entries.isEmpty() -> body.addView(Design.sheetNote(this, "Nothing here."))
        }
    }

    /** The field that asks the catalog's search at [link]; the answer is a feed of its own. */
    private fun search(c: Db.Catalog, link: String) {
        val field = Design.field(this, "Search the catalog", Design.Icon.SEARCH)
        Design.fieldEdit(field).apply {
            imeOptions = EditorInfo.IME_ACTION_SEARCH
            // event is null for an IME action, while a hardware Enter sends both down and up;
            // only one of them runs the search.
            setOnEditorActionListener { v, _, event ->
                val q = v.text.toString().trim()
                if ((event == null || event.action == KeyEvent.ACTION_DOWN) && q.isNotEmpty()) {
                    (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(v.windowToken, 0)
                    go("\u201c$q\u201d") {
                        val url = Opds.searchUrl(link, q, c.user, c.pass) ?: throw Exception("its search gives no address")
                        Opds.fetch(url, c.user, c.pass)
                    }
                }
                true
            }
        }
        body.addView(field, LinearLayout.LayoutParams(-1, Design.dp(this, 48f)).apply {
            setMargins(Design.dp(this@CatalogsActivity, 20f), Design.dp(this@CatalogsActivity, 12f),
                Design.dp(this@CatalogsActivity, 20f), Design.dp(this@CatalogsActivity, 4f))
        })
    }

    /** Walks one feed deeper, to the one [fetch] brings. */
    private fun go(title: String, fetch: () -> Opds.Feed) {
        path += Level(title)
        load(path.last(), fetch)
    }

    /** Runs [fetch] off the main thread and puts what it brings into [level]. */
    private fun load(level: Level, fetch: () -> Opds.Feed) {
        level.busy = true
        build()
        Thread {
            val r = try { Result.success(fetch()) } catch (e: Exception) { Result.failure(e) }
            main.post {
                // A feed left by Back meanwhile is no longer drawn.
                if (isDestroyed || level !in path) return@post
                level.busy = false
                r.onSuccess { level.feed = it; level.error = null }.onFailure { level.error = why(it) }
                build()
            }
        }.start()
    }

    private fun why(e: Throwable) = when (e) {
        // The parser's message names lines and columns, which tell a reader nothing.
        is XmlPullParserException -> "That address does not give a catalog feed."
        else -> "Could not open it: ${e.message ?: e.javaClass.simpleName}."
    }

    // ---------- taking a book ----------

    /** A book's files: those this reader opens can be downloaded, the others are only named. */
    private fun offer(c: Db.Catalog, e: Opds.Entry) {
        val files = e.files.filter { Opds.openable(it) }
        val kind = { l: Opds.Link -> Opds.extFor(l.type)!!.uppercase() }
        if (files.isEmpty()) {
            PanelClean.toast(this, "Only as ${e.files.joinToString(", ") { kind(it) }}, which this reader does not open")
            return
        }
        Design.dialog(this).setTitle(e.title)
            .setItems(files.map { "Download ${kind(it)}" + if (it.title.isEmpty()) "" else " (${it.title})" }.toTypedArray()) { _, i ->
                download(c, e, files[i])
            }
            .setNegativeButton("Cancel", null).show()
    }

    private fun download(c: Db.Catalog, e: Opds.Entry, link: Opds.Link) {
        if (downloading) { PanelClean.toast(this, "Still downloading the last book"); return }
        downloading = true
        val app = applicationContext
        val name = Opds.fileName(e, link)
        val dest = File(File(cacheDir, "opds").apply { mkdirs() }, name)
        showStatus("Downloading ${e.title}…")
        Thread {
            var failure: String? = null
            val r = try {
                Opds.download(link.href, c.user, c.pass, dest) { done, total ->
                    val text = if (total > 0) "Downloading ${e.title}… ${done * 100 / total}%"
                        else "Downloading ${e.title}… ${done / 1024} KB"
                    main.post { showStatus(text) }
                }
                // The address goes with the book, so the shelf counts it among the web's.
                Importer(app, Db.of(app)).importFile(dest, name, link.href)
            } catch (x: Exception) {
                failure = x.message ?: x.javaClass.simpleName; null
            } finally { dest.delete() }
            main.post {
                downloading = false
                showStatus(null)
                val say = { text: String -> if (!isDestroyed) PanelClean.toast(this, text, true) }
                when (r) {
                    is Importer.Result.Added -> ShelfImports.landed(app, "\u201c${e.title}\u201d is on the shelf")
                    is Importer.Result.Exists -> say("\u201c${e.title}\u201d is already on the shelf")
                    is Importer.Result.Skipped -> say("${e.title}: ${r.why}")
                    is Importer.Result.Failed -> say("${e.title}: ${r.why}")
                    null -> say("Could not download ${e.title}: $failure")
                }
            }
        }.start()
    }

    /** The line at the foot; null hides it. The text is set only when it differs, so a repeated
     *  percentage costs no redraw. */
    private fun showStatus(text: String?) {
        if (isDestroyed) return
        if (status.text.toString() != (text ?: "")) status.text = text ?: ""
        status.visibility = if (text == null) View.GONE else View.VISIBLE
    }
}
