package com.dorlarex.reader.data

import android.content.Context
import android.content.res.Configuration
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicInteger

class Prefs(context: Context) {

    /**
     * The application context is kept, so holding Prefs does not keep an Activity alive.
     */
    private val app = context.applicationContext
    private val prefs = app.getSharedPreferences("reader", Context.MODE_PRIVATE)

    var typography: Typography
        get() = Typography.fromJson(prefs.getString("typography", "") ?: "") ?: Typography()
        set(v) = prefs.edit().putString("typography", v.toJson()).apply()

    /** Library presentation: one of [VIEWS], "list" when unset or unknown. */
    var libraryView: String
        get() = prefs.getString("libraryView", "list")?.takeIf { it in VIEWS } ?: "list"
        set(v) = prefs.edit().putString("libraryView", v).apply()

    /**
     * Missing key reads as true.
     */
    var coverStatus: Boolean
        get() = prefs.getBoolean("coverStatus", true)   // default ON
        set(v) = prefs.edit().putBoolean("coverStatus", v).apply()

    /**
     * Folders the user picked, stored as a JSON array in pick order with one entry per uri.
     */
    var checkedFolders: List<CheckedFolder>
        get() {
            // A missing value and "[]" both give an empty list.
            val raw = prefs.getString("checkedFolders", "[]") ?: "[]"
            return try {
                // Entries that are not objects or have a blank uri are skipped. Unparseable JSON
                // gives an empty list rather than an error.
                val a = JSONArray(raw)
                buildList {
                    for (i in 0 until a.length()) {
                        val o = a.optJSONObject(i) ?: continue
                        val uri = o.optString("uri").takeIf { it.isNotBlank() } ?: continue
                        add(CheckedFolder(uri, o.optString("name")))
                    }
                }
            } catch (e: JSONException) { emptyList() }
        }
        set(v) {
            val a = JSONArray()
            // On duplicate uris the first occurrence wins and keeps its place.
            for (f in v.distinctBy { it.uri })
                a.put(JSONObject().put("uri", f.uri).put("name", f.name))
            prefs.edit().putString("checkedFolders", a.toString()).apply()
        }

    /**
     * A renamed folder keeps its original position in pick order.
     */
    fun checkFolder(uri: String, name: String) {
        val now = checkedFolders
        // Re-picking what's already there updates the name instead of
        // adding a second entry
        checkedFolders =
            if (now.any { it.uri == uri }) now.map { if (it.uri == uri) CheckedFolder(uri, name) else it }
            else now + CheckedFolder(uri, name)
    }

    fun uncheckFolder(uri: String) {
        checkedFolders = checkedFolders.filterNot { it.uri == uri }
    }

    /**
     * Marks of removed documents.
     *
     *  removedDocs entries are address|size, removedPrints entries are size:print.
     */
    val removedDocs get() = strings("removedDocs")
    /**
     * A size prefix such as "12:" cannot match "123:…", because the colon ends the size.
     */
    val removedPrints get() = strings("removedPrints")
    fun docRemoved(address: String, size: Long, print: String?) {
        val edit = prefs.edit()
        // Only content: addresses are remembered by address
        if (address.startsWith("content:")) edit.putStringSet("removedDocs", removedDocs + "$address|$size")
        if (print != null) edit.putStringSet("removedPrints", removedPrints + "$size:$print")
        edit.apply()
    }
    /**
     * The empty address is not a content: address, so only the print mark is stored.
     */
    fun removedPrint(size: Long, print: String) = docRemoved("", size, print)
    /** Was the document at this address removed while it had this size? */
    fun isRemoved(address: String, size: Long): Boolean = removedDocs.contains("$address|$size")
    /** Is there a removal print for a document of this size? */
    fun removedSize(size: Long): Boolean = size >= 0L && removedPrints.any { it.startsWith("$size:") }
    /**
     * The size is part of the mark, so the same print at another size does not match.
     */
    fun isRemovedPrint(size: Long, print: String): Boolean = removedPrints.contains("$size:$print")

    /** These addresses are back: drop their removed and failed marks. */
    fun docsBack(addresses: Collection<String>) {
        if (addresses.isEmpty()) return
        val back = addresses.toSet()
        val removed = removedDocs
        val failed = failedDocs
        // A mark's address is whatever comes before '|'; a mark with no '|' is compared whole.
        fun keep(back: Set<String>, marks: Set<String>): HashSet<String> =
            marks.filterTo(HashSet()) { it.substringBefore('|') !in back }
        val removedLeft = keep(back, removed)
        val failedLeft = keep(back, failed)
        // Writes only when a mark was actually dropped, and both sets go in one edit.
        if (removedLeft.size != removed.size || failedLeft.size != failed.size)
            prefs.edit().putStringSet("removedDocs", removedLeft).putStringSet("failedDocs", failedLeft).apply()
    }

    val knownCopies get() = strings("knownCopies")
    fun copyKnown(key: String) = prefs.edit().putStringSet("knownCopies", knownCopies + key).apply()

    val failedDocs get() = strings("failedDocs")
    fun docFailed(key: String) = prefs.edit().putStringSet("failedDocs", failedDocs + key).apply()

    /**
     * Key of the document being worked on right now, or null.
     * Written with commit so it is on disk before the work starts.
     */
    var tryingDoc: String?
        get() = prefs.getString("tryingDoc", null)
        set(v) { prefs.edit().let { if (v == null) it.remove("tryingDoc") else it.putString("tryingDoc", v) }.commit() }

    /**
     * The set from getStringSet must not be changed in place, so a copy is returned and callers
     * add to that copy.
     */
    private fun strings(key: String): Set<String> = prefs.getStringSet(key, emptySet())?.toSet() ?: emptySet()

    /** Last shelf source, "" when none. */
    var shelfSource: String
        get() = prefs.getString("shelfSource", "") ?: ""
        set(v) = prefs.edit().putString("shelfSource", v).apply()

    /** Library sort order, "recent" by default. */
    var librarySort: String
        get() = prefs.getString("librarySort", "recent") ?: "recent"
        set(v) = prefs.edit().putString("librarySort", v).apply()

    /** Clean-up interval, kept within 0..10 (8 by default). */
    var cleanEvery: Int
        get() = prefs.getInt("cleanEvery", 8).coerceIn(0, 10)
        set(v) = prefs.edit().putInt("cleanEvery", v).apply()

    /** last non-zero value of the interval, falling back to [cleanEvery] or 8 */
    var cleanEveryLast: Int
        get() = prefs.getInt("cleanEveryLast", 0).takeIf { it in 1..10 }
            ?: cleanEvery.takeIf { it in 1..10 } ?: 8
        set(v) = prefs.edit().putInt("cleanEveryLast", v.coerceIn(1, 10)).apply()

    /** Page with the physical volume keys / via taps? (both on by default) */
    var volumeKeysTurnPages: Boolean
        get() = prefs.getBoolean("volumeKeys", true)
        set(v) = prefs.edit().putBoolean("volumeKeys", v).apply()

    var tapTurnsPages: Boolean
        get() = prefs.getBoolean("tapTurns", true)
        set(v) = prefs.edit().putBoolean("tapTurns", v).apply()

    var volumeTurnsPages: Boolean
        get() = prefs.getBoolean("volumeTurnsPages", true)
        set(v) = prefs.edit().putBoolean("volumeTurnsPages", v).apply()

    /** Optional dictionary folder (empty = none set) */
    var dictionaryDir: String
        get() = prefs.getString("dictionaryDir", "") ?: ""
        set(v) = prefs.edit().putString("dictionaryDir", v).apply()

    /** Show the progress line at the foot of the page. */
    var showProgressLine: Boolean
        get() = prefs.getBoolean("progressLine", true)
        set(v) = prefs.edit().putBoolean("progressLine", v).apply()

    /** Dark colours right now: follows the system for [THEME_SYSTEM]. */
    var darkMode: Boolean
        get() = when (theme) {
            // Evaluated on every read, so a system day/night switch shows without saving anything.
            THEME_SYSTEM -> systemNight()
            THEME_DARK -> true
            else -> false
        }
        set(v) { theme = if (v) THEME_DARK else THEME_LIGHT }

    /**
     * Chosen theme; without one, the older darkMode flag decides between dark and light.
     */
    var theme: String
        get() = prefs.getString("theme", null)
            ?: if (prefs.getBoolean("darkMode", false)) THEME_DARK else THEME_LIGHT
        set(v) = prefs.edit().putString("theme", v).putBoolean("darkMode", v == THEME_DARK).apply()

    /** Is the system currently in night mode? */
    private fun systemNight(): Boolean =
        (app.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES

    /** Cycle the clock every turn on the reading screen? */
    var clockWithTurns: Boolean
        get() = prefs.getBoolean("clockWithTurns", false)
        set(v) = prefs.edit().putBoolean("clockWithTurns", v).apply()

    /** keep-page-on time in minutes, 0 by default */
    var keepPageOnMinutes: Int
        get() = prefs.getInt("keepPageOn", 0)
        set(v) = prefs.edit().putInt("keepPageOn", v).apply()

    /** while reading: stay quiet? */
    var quietWhileReading: Boolean
        get() = prefs.getBoolean("quietWhileReading", false)
        set(v) = prefs.edit().putBoolean("quietWhileReading", v).apply()

    /** bottom status line layout. */
    var statusLayout: StatusLayout
        get() {
            // The last parsed layout is cached together with the string it came from
            val raw = prefs.getString("statusLayout", null)
            // A cache hit hands out a copy, so a caller changing the returned layout cannot alter
            // the cached one.
            layoutSeen?.let { if (it.first == raw) return it.second.copy() }
            val parsed = StatusLayout.parse(raw)
            if (parsed != null) {
                // Counts real parses only; cache hits do not increment it.
                statusLayoutParses.incrementAndGet()
                if (raw != null) layoutSeen = raw to parsed.copy()
                return parsed
            }
            // No layout saved → migrate the old bottom-line settings once.
            return StatusLayout.migrate(showClock, showTitle, showChapter, bottomSlots).also { statusLayout = it }
        }
        set(v) = prefs.edit().putString("statusLayout", v.toJson()).apply()

    private val showClock: Boolean get() = prefs.getBoolean("showClock", true)
    private val showTitle: Boolean get() = prefs.getBoolean("showTitle", true)
    private val showChapter: Boolean get() = prefs.getBoolean("showChapter", false)
    /**
     * Known slots keep their saved order and unknown names drop out; missing slots follow in
     * default order, e.g. "clock,page" gives clock, page, percent, chapter, book, title.
     */
    private val bottomOrder: List<String> get() =
        (prefs.getString("bottomOrder", null) ?: "page,percent,chapter,book,clock,title")
            .split(',').filter { it in OLD_BOTTOM } .let { it + OLD_BOTTOM.filterNot(it::contains) }
    private val bottomOn: Set<String> get() =
        (prefs.getString("bottomOn", null) ?: "page,percent").split(',').filter { it in OLD_BOTTOM }.toSet()
    /**
     * At most three slots, in bottomOrder order; with the defaults this is [page, percent].
     */
    private val bottomSlots: List<String> get() = bottomOrder.filter { it in bottomOn }.take(3)

    /** Furthest reading position reached: (page, pages, anchor). */
    fun furthest(bookId: Long): Triple<Int, Int, String> = synchronized(pending) {
        // A page of -1 means no furthest position has been recorded yet.
        Triple(
            pending["far.$bookId"] as? Int ?: prefs.getInt("far.$bookId", -1),
            pending["farn.$bookId"] as? Int ?: prefs.getInt("farn.$bookId", 0),
            pending["fara.$bookId"] as? String ?: prefs.getString("fara.$bookId", "").orEmpty(),
        )
    }

    /**
     * All three parts are set under one lock, so furthest() never sees a half-updated triple.
     */
    fun setFurthest(bookId: Long, page: Int, pages: Int, anchor: String) {
        synchronized(pending) {
            pending["far.$bookId"] = page; pending["farn.$bookId"] = pages
            pending["fara.$bookId"] = anchor
        }
    }

    /** Measured reading pace for a book: (seconds per book, samples). */
    fun pace(bookId: Long): Pair<Float, Int> = synchronized(pending) {
        (pending["pace.$bookId"] as? Float ?: prefs.getFloat("pace.$bookId", 0f)) to
            (pending["pacen.$bookId"] as? Int ?: prefs.getInt("pacen.$bookId", 0))
    }

    /**
     * Held in memory until flush(); nothing reaches disk before then.
     */
    fun setPace(bookId: Long, secondsPerBook: Float, samples: Int) {
        synchronized(pending) {
            pending["pace.$bookId"] = secondsPerBook
            pending["pacen.$bookId"] = samples
        }
    }

    /** Write the pending positions and paces to disk. */
    fun flush() {
        synchronized(pending) {
            // Nothing pending means no editor is opened.
            if (pending.isEmpty()) return
            prefs.edit().apply {
                // Only Int, Float and String values are ever put into pending; any other type
                // would be skipped.
                for ((k, v) in pending) when (v) {
                    is Int -> putInt(k, v); is Float -> putFloat(k, v); is String -> putString(k, v)
                }
            }.apply()
            // Cleared inside the lock, so a value set during the write cannot be lost between
            // write and clear.
            pending.clear()
        }
    }

    /** Book you were reading last (-1 = none yet). */
    var lastBook: Long
        get() = prefs.getLong("lastBook", -1L)
        set(v) = prefs.edit().putLong("lastBook", v).apply()

    companion object {
        const val THEME_LIGHT = "light"
        const val THEME_DARK = "dark"
        const val THEME_SYSTEM = "system"
        val THEMES = listOf(THEME_LIGHT to "Light", THEME_DARK to "Dark", THEME_SYSTEM to "System default")
        val VIEWS = listOf("list", "grid", "compact")

        /** Slots of the old bottom status line settings. */
        private val OLD_BOTTOM = listOf("page", "percent", "chapter", "book", "clock", "title")
        internal val statusLayoutParses = AtomicInteger()

        // ── bulk apply ─────────────────────────────────────
        //
        // Positions and paces change on every page turn; they are kept here
        // and written together by flush().
        private val pending = HashMap<String, Any>()

        // Raw string paired with the layout parsed from it. It lives in the companion, so all
        // instances share it, and only non-null strings are cached.
        @Volatile private var layoutSeen: Pair<String, StatusLayout>? = null
    }
}
