package com.dorlarex.reader.plugin.libby

import android.content.Context
import org.json.JSONObject

/** Libby plugin state, kept in its own SharedPreferences file. */
class LibbyStore(ctx: Context) {
    private val prefs = ctx.applicationContext
        .getSharedPreferences(FILE, Context.MODE_PRIVATE)

    var enabled: Boolean
        get() = prefs.getBoolean(KEY_ENABLED, false)
        set(v) { prefs.edit().putBoolean(KEY_ENABLED, v).apply() }

    // Writing a new identity always clears the lost flag.
    var identity: String
        get() = prefs.getString(KEY_IDENTITY, "").orEmpty()
        set(v) { synchronized(LOCK) { prefs.edit().putString(KEY_IDENTITY, v).remove(KEY_LOST).apply() } }

    /** Replaces the identity only if it is still [was]; the lock is held
     *  across the check and the write. */
    fun swapIdentity(was: String, next: String): Boolean = synchronized(LOCK) {
        // The check and the write share LOCK, so a concurrent lose(), unlink() or identity set
        // cannot slip in between; clearing KEY_LOST means the new identity starts out not lost.
        if (identity != was) return@synchronized false
        prefs.edit().putString(KEY_IDENTITY, next).remove(KEY_LOST).apply()
        true
    }

    val linked: Boolean get() = identity.isNotEmpty()

    // Expired when marked lost, or when the identity's "exp" claim (seconds) is in the past.
    val expired: Boolean get() = lost || run {
        // A missing claim, unparseable identity or an "exp" of 0 yields 0, which never counts as
        // time-expired. "exp" is in seconds and is scaled to compare with now(): 1,000 s becomes
        // 1,000,000.
        val exp = LibbyApi.claims(identity)?.optLong("exp", 0) ?: 0L
        linked && exp > 0 && exp * 1000 < LibbyPlugin.now()
    }

    /** Marks the identity lost, but only while [which] is still the stored identity.
     *  An empty [which] is ignored. */
    fun lose(which: String) = synchronized(LOCK) {
        // A caller holding an identity that was since swapped or unlinked is ignored, so its
        // failure cannot mark the newer identity lost.
        if (which.isEmpty() || identity != which) return@synchronized
        prefs.edit().putBoolean(KEY_LOST, true).apply()
    }

    /**
     * A KEY_LOST left behind reads false once the identity is empty, so an unlinked store is never
     * reported lost.
     */
    val lost: Boolean get() = linked && prefs.getBoolean(KEY_LOST, false)

    var slowUntil: Long
        get() = prefs.getLong(KEY_SLOW_UNTIL, 0L)
        set(v) { prefs.edit().putLong(KEY_SLOW_UNTIL, v).apply() }

    // Setting the shelf also stamps the time it was written.
    var shelfJson: String
        get() = prefs.getString(KEY_SHELF, "").orEmpty()
        set(v) = prefs.edit().putString(KEY_SHELF, v).putLong(KEY_SHELF_AT, System.currentTimeMillis()).apply()

    /** Stores [body] only if [chip] still matches the current identity. */
    fun putShelfIf(chip: String?, body: String): Boolean = synchronized(LOCK) {
        // The chip is checked under the same LOCK that unlink() holds, so a shelf fetched under an
        // earlier identity is never written after the link was cleared or changed.
        if (LibbyApi.shortChip(identity) != chip) return@synchronized false
        shelfJson = body
        true
    }

    val shelfAt: Long get() = prefs.getLong(KEY_SHELF_AT, 0L)

    // Falls back to an empty shelf when nothing is stored or it cannot be parsed.
    fun shelf(): Shelf = shelfJson.takeIf { it.isNotBlank() }
        ?.let { try { LibbyJson.shelf(it) } catch (e: Exception) { null } }
        ?: Shelf.EMPTY

    var searchIn: String
        get() = prefs.getString(KEY_SEARCH_IN, ALL) ?: ALL
        set(v) { prefs.edit().putString(KEY_SEARCH_IN, v).apply() }

    // An unknown stored sort falls back to relevance.
    var filters: SearchFilters
        get() = SearchFilters(
            prefs.getBoolean(KEY_AVAILABLE_ONLY, false),
            prefs.getString(KEY_SORT, null)?.takeIf { it in SearchFilters.SORTS } ?: SearchFilters.RELEVANCE)
        set(v) = prefs.edit()
            .remove(KEY_OPEN_ONLY)
            .putBoolean(KEY_AVAILABLE_ONLY, v.availableOnly)
            .putString(KEY_SORT, v.sort).apply()

    var refreshOnOpen: Boolean
        get() = prefs.getBoolean(KEY_REFRESH_ON_OPEN, true)
        set(v) = prefs.edit().putBoolean(KEY_REFRESH_ON_OPEN, v).apply()

    // Per-title bookkeeping. Prefixed so titleIds cannot collide with the
    // singleton keys.
    fun openedAt(titleId: String): Long =
        prefs.getLong(OPENED_KEY + titleId, 0L)

    fun markOpened(titleId: String, at: Long = System.currentTimeMillis()) {
        if (titleId.isNotBlank())
            prefs.edit().putLong(OPENED_KEY + titleId, at).apply()
    }

    /** Percent read, or -1 when never recorded. */
    fun readPercent(titleId: String): Int =
        prefs.getInt(PERCENT_KEY + titleId, -1)

    fun setReadPercent(titleId: String, percent: Int) {
        val to = percent.coerceIn(0, 100)
        // The percent is clamped first, so 130 stores 100 and -5 stores 0. An unchanged value
        // skips the write.
        if (titleId.isNotBlank() && readPercent(titleId) != to)
            prefs.edit().putInt(PERCENT_KEY + titleId, to).apply()
    }

    /**
     * The set is copied because Android's getStringSet result must not be modified.
     */
    val refused: Set<String> get() = prefs.getStringSet(REFUSED_KEY, emptySet()).orEmpty().toSet()
    fun refuse(cardId: String) {
        if (cardId.isNotBlank())
            // A new set is written instead of changing the stored one, so SharedPreferences sees a
            // changed value and persists it.
            prefs.edit().putStringSet(REFUSED_KEY, refused + cardId).apply()
    }
    fun confirmed(cardId: String) {
        if (cardId in refused)
            prefs.edit().putStringSet(REFUSED_KEY, refused - cardId).apply()
    }

    // -- offline copies ------------------------------------------------------
    data class Offline(
        val cardId: String, val wanted: Boolean, val stored: Boolean,
        val url: String, val expires: Long, val at: Long
    ) {
        fun toJson(): String = JSONObject()
            .put("card", cardId).put("wanted", wanted).put("stored", stored)
            .put("url", url).put("expires", expires).put("at", at).toString()

        companion object {
            /** Null when [s] is not valid JSON. */
            fun fromJson(s: String): Offline? = try {
                val o = JSONObject(s)
                Offline(
                    o.optString("card"), o.optBoolean("wanted"), o.optBoolean("stored"),
                    o.optString("url"), o.optLong("expires"), o.optLong("at"))
            } catch (e: Exception) {
                // Any parse failure yields null. Missing fields fall back to "", false or 0.
                null
            }
        }
    }

    fun offline(titleId: String): Offline? =
        prefs.getString(OFFLINE_KEY + titleId, null)?.let(Offline::fromJson)

    /** Null deletes the record. */
    fun setOffline(titleId: String, o: Offline?) {
        if (titleId.isBlank()) return
        (if (o == null) prefs.edit().remove(OFFLINE_KEY + titleId)
        else prefs.edit().putString(OFFLINE_KEY + titleId, o.toJson())).apply()
    }

    /**
     * Every key under OFFLINE_KEY counts, including records that no longer parse.
     */
    fun offlineTitles(): Set<String> = prefs.all.keys
        .filter { it.startsWith(OFFLINE_KEY) }
        .map { it.removePrefix(OFFLINE_KEY) }
        .toSet()

    /** Drops every offline record whose title is not in [titleIds]. A record
     *  with a card is dropped only when [complete] returns true for that card. */
    fun dropOfflineExcept(titleIds: Set<String>, complete: (String) -> Boolean = { true }) =
        (offlineTitles() - titleIds).forEach { id ->
            val o = offline(id)
            // An unparseable record is always dropped; a parsed one is dropped only when
            // complete() returns true for its card.
            if (o == null || complete(o.cardId))
                setOffline(id, null)
        }

    fun anyOfflineWanted(): Boolean =
        offlineTitles().any { offline(it)?.wanted == true }

    /** Per-title typography JSON, opaque here; empty when none is stored. */
    fun typography(titleId: String): String =
        prefs.getString(TYPO_KEY + titleId, "").orEmpty()

    fun setTypography(titleId: String, json: String) {
        prefs.edit().putString(TYPO_KEY + titleId, json).apply()
    }

    // Clears the link and everything searched under it, then tells the plugin.
    fun unlink() {
        synchronized(LOCK) {
            // Enabled, slowUntil, filters and the per-title opened, read, offline and typography
            // entries survive the unlink.
            prefs.edit().remove(KEY_IDENTITY).remove(KEY_LOST)
                .remove(KEY_SHELF).remove(KEY_SHELF_AT)
                .remove(KEY_SEARCH_CARD).remove(KEY_SEARCH_IN).remove(REFUSED_KEY).apply()
        }
        // This runs after the lock is released, so the plugin is not called while LOCK is held.
        LibbyPlugin.forget()
    }

    /** Snapshot of the shelf state, for [restore]. */
    fun saved(): Saved = Saved(shelfJson, shelfAt, searchIn, refused)

    fun restore(s: Saved) {
        // The identity and lost flag are not restored, only the shelf-related keys that saved()
        // captured.
        prefs.edit()
            .putString(KEY_SHELF, s.shelf).putLong(KEY_SHELF_AT, s.shelfAt)
            .putString(KEY_SEARCH_IN, s.searchIn)
            .putStringSet(REFUSED_KEY, s.refused)
            .apply()
    }

    fun dropShelf() {
        prefs.edit().remove(KEY_SHELF).remove(KEY_SHELF_AT)
            .remove(KEY_SEARCH_IN).remove(REFUSED_KEY).apply()
    }

    class Saved(val shelf: String, val shelfAt: Long, val searchIn: String, val refused: Set<String>)

    companion object {
        /**
         * Renaming this file would leave every stored value behind in the old file.
         */
        const val FILE = "plugin_libby"
        const val ALL = "all"
        // Guards the identity write-gates.
        private val LOCK = Any()
        private const val KEY_ENABLED = "enabled"
        private const val KEY_REFRESH_ON_OPEN = "refreshOnOpen"
        private const val OPENED_KEY = "opened."
        private const val PERCENT_KEY = "read."
        private const val KEY_IDENTITY = "identity"
        private const val KEY_SHELF = "shelf"
        private const val KEY_SHELF_AT = "shelfAt"
        private const val KEY_SEARCH_IN = "searchIn"
        private const val OFFLINE_KEY = "offline."
        private const val KEY_SEARCH_CARD = "searchCard"
        private const val KEY_SLOW_UNTIL = "slowUntil"
        private const val TYPO_KEY = "typo."
        private const val REFUSED_KEY = "refusedCards"
        private const val KEY_LOST = "lost"
        private const val KEY_AVAILABLE_ONLY = "availableOnly"
        private const val KEY_OPEN_ONLY = "openOnly"
        private const val KEY_SORT = "sortBy"
    }
}
