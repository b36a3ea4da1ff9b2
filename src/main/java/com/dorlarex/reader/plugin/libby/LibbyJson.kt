/*
 * Turns JSON response bodies into the plugin's model types: a shelf of cards, loans, holds and
 * per-card sync stamps, borrow and place-hold answers, lending periods, search pages, subject
 * facets and batched availability. Each entry point parses the body, then sends sub-objects
 * through shared readers: info builds the TitleInfo used by loans, holds and hits, card builds
 * Card, str reads the first present non-null key as text, and list keeps only the object elements
 * of an array. Missing fields become empty strings, 0, false or null rather than errors. shelf,
 * searchPage, subjects and availability throw on an unparseable body, while lent and lineFrom
 * return null. Date strings become epoch millis through expiry and startOf, with 0 meaning
 * unknown, and HTML descriptions are flattened by plain using the regexes declared near the end.
 */
package com.dorlarex.reader.plugin.libby

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

object LibbyJson {

    /**
     * Entity names that unescapeEntities decodes to code points; any other named entity is left as
     * written.
     */
    private val NAMED = mapOf(
        "amp" to '&'.code, "lt" to '<'.code, "gt" to '>'.code, "quot" to '"'.code, "apos" to '\''.code,
        "nbsp" to 0x00A0, "rsquo" to 0x2019, "lsquo" to 0x2018, "rdquo" to 0x201D, "ldquo" to 0x201C,
        "ndash" to 0x2013, "mdash" to 0x2014, "hellip" to 0x2026, "eacute" to 0x00E9, "copy" to 0x00A9,
    )

    // ---- shelf -----------------------------------------------------------------------------

    fun shelf(body: String): Shelf {
        // The JSONObject constructor throws JSONException on a malformed body, so a bad shelf
        // answer surfaces to the caller instead of giving an empty Shelf.
        val j = JSONObject(body)
        // When summary is absent, syncedMap yields null for both loansSynced and holdsSynced.
        val s = j.optJSONObject("summary")
        return Shelf(
            cards = list(j.optJSONArray("cards")).map(::card),
            loans = list(j.optJSONArray("loans")).map(::loan),
            holds = list(j.optJSONArray("holds")).map {
                // Missing numeric fields read as 0 and missing flags as false; luckyDay is true
                // only for a positive copy count.
                Hold(
                    info = info(it),
                    cardId = str(it, "cardId"),
                    isAvailable = it.optBoolean("isAvailable"),
                    position = it.optInt("holdListPosition"),
                    holdsCount = it.optInt("holdsCount"),
                    ownedCopies = it.optInt("ownedCopies"),
                    waitDays = it.optInt("estimatedWaitDays"),
                    suspended = it.optBoolean("suspensionFlag"),
                    luckyDay = it.optInt("luckyDayAvailableCopies") > 0,
                )
            },
            loansSynced = s.syncedMap("loans"),
            holdsSynced = s.syncedMap("holds"),
        )
    }

    /** Maps each summary key to its nested [key] entry, or to the key's plain string value. */
    private fun JSONObject?.syncedMap(key: String): Map<String, String>? {
        // A null summary gives null rather than an empty map, so callers can tell "not reported"
        // from "no cards".
        if (this == null) return null
        val out = LinkedHashMap<String, String>()
        for (cardId in keys()) {
            // For {"c1":{"loans":"t"},"c2":"u"} and key "loans" this gives c1→t and c2→u; an
            // object entry lacking the key gives "" because str never returns null, so the
            // plain-string fallback is used only for non-object entries.
            out[cardId] = optJSONObject(cardId)?.let { str(it, key) } ?: optString(cardId)
        }
        return out
    }

    /**
     * expireDate wins over expires; when both are missing, expiry("") yields 0.
     */
    fun loan(o: JSONObject): Loan = Loan(
        info = info(o),
        cardId = str(o, "cardId"),
        expires = expiry(str(o, "expireDate", "expires")),
        renewableOn = startOf(str(o, "renewableOn")),
    )

    /**
     * Reads the answer to a borrow, unwrapping `loan` when present, and fills what it lacks from
     * the asked title and card.
     */
    fun lent(body: String, asked: TitleInfo, cardId: String): Loan? {
        // A body that is not a JSON object gives null here instead of throwing.
        val j = runCatching { JSONObject(body) }.getOrNull() ?: return null
        val loan = j.optJSONObject("loan") ?: j
        // The answer counts as a loan only if it carries at least one id or expiry key; otherwise
        // null is returned.
        if (str(loan, "id", "titleId", "reserveId", "expireDate", "expires").isBlank()) return null
        val parsed = loan(loan)
        // The id is always taken from the asked title, whatever the answer reports; formats fall
        // back to the asked ones only when the answer lists none, and a blank cardId falls back to
        // the argument.
        val info = parsed.info.fill(asked).copy(id = asked.id)
        return parsed.copy(
            info = if (info.formats.isEmpty()) info.copy(formats = asked.formats) else info,
            cardId = parsed.cardId.ifBlank { cardId },
        )
    }

    /** @return the queue position the place-hold answer reports, or null when it reports none. */
    fun lineFrom(body: String): Int? {
        val j = runCatching { JSONObject(body) }.getOrNull() ?: return null
        val hold = j.optJSONObject("hold") ?: j
        // A missing, zero, negative or non-numeric position gives null.
        return hold.optInt("holdListPosition", 0).takeIf { it > 0 }
    }

    /** Reads a `[n, unit]` pair; null when n is not positive or the unit is blank. */
    private fun periodPair(array: JSONArray?): Period? {
        // [14,"days"] gives Period(14,"days"), while [0,"days"], a missing array or a blank unit
        // gives null.
        val n = array?.optInt(0, 0) ?: 0
        val unit = array?.optString(1, "")?.trim().orEmpty()
        return if (n > 0 && unit.isNotBlank()) Period(n, unit) else null
    }

    /** All offered durations, plus the preferred one when it is reported explicitly. */
    fun periods(o: JSONObject): Periods {
        val options = o.optJSONArray("options")
        // Entries that are not arrays or that fail periodPair are dropped, and repeated pairs are
        // removed.
        val all = (0 until (options?.length() ?: 0))
            .mapNotNull { periodPair(options?.optJSONArray(it)) }.distinct().toMutableList()
        val preferred = periodPair(o.optJSONArray("preference"))
        if (preferred != null && preferred !in all) {
            // The preference goes in front of the first longer option: with [7 days, 21 days] and
            // preference [2 weeks] (14), at is 1, giving [7 days, 2 weeks, 21 days]; with no
            // longer option it is appended.
            val at = all.indexOfFirst { days(it) > days(preferred) }
            if (at < 0) all.add(preferred) else all.add(at, preferred)
        }
        // Without a reported preference the last option is treated as preferred; with no options
        // at all it is null.
        return Periods(all, preferred ?: all.lastOrNull())
    }

    /** The preferred period alone. */
    fun period(o: JSONObject): Period? = periods(o).preferred

    /** Approximate length in days, for ordering. */
    private fun days(p: Period): Int {
        // "Weeks" becomes "week" for 7 days and 2 months counts as 60; any other unit counts as
        // days.
        val unit = p.unit.lowercase().removeSuffix("s")
        val multiplier = when (unit) {
            "week" -> 7
            "month" -> 30
            else -> 1
        }
        return p.n * multiplier
    }

    // ---- cards -----------------------------------------------------------------------------

    fun card(c: JSONObject): Card {
        val library = c.optJSONObject("library")
        val limits = c.optJSONObject("limits")
        val counts = c.optJSONObject("counts")
        val lendingPeriods = c.optJSONObject("lendingPeriods")
        // Each key of lendingPeriods maps to its preferred period; keys with no preferred period
        // are left out.
        val periods = HashMap<String, Period>()
        if (lendingPeriods != null) {
            for (k in lendingPeriods.keys()) {
                lendingPeriods.optJSONObject(k)?.let { periods(it).preferred }?.let { periods[k] = it }
            }
        }
        // Limits default to 0 through count, while loanCount and holdCount stay null when
        // unreported; canPlaceHolds defaults to true when missing.
        return Card(
            id = str(c, "cardId", "id"),
            libraryKey = str(c, "advantageKey"),
            libraryName = library?.let { str(it, "name") } ?: str(c, "libraryName"),
            cardName = str(c, "cardName", "name"),
            loanLimit = count(limits, c, "loan", "loanLimit"),
            holdLimit = count(limits, c, "hold", "holdLimit"),
            loanCount = number(counts, c, "loan", "loanCount"),
            holdCount = number(counts, c, "hold", "holdCount"),
            canPlaceHolds = c.optBoolean("canPlaceHolds", true),
            lendingPeriods = periods,
            websiteId = library?.let { str(it, "websiteId") }.orEmpty(),
            ilsName = str(c, "ilsName"),
            username = str(c, "username"),
        )
    }

    /** Like [number], but 0 when nothing is reported. */
    private fun count(inner: JSONObject?, card: JSONObject, name: String, flat: String): Int =
        number(inner, card, name, flat) ?: 0

    /**
     * Reads `name` or `names` from the inner object, else the flat field on the card; null when
     * not reported, so it stays distinguishable from 0.
     */
    private fun number(inner: JSONObject?, card: JSONObject, name: String, flat: String): Int? {
        // With inner {"loans":5} and name "loan", at is "loans" and the result is 5; without a
        // usable inner key the flat card field is read, and a missing, non-numeric or negative
        // value ends as -1 and so null.
        val at = listOf(name, "${name}s").firstOrNull { k -> inner != null && inner.has(k) && !inner.isNull(k) }
        val value = if (at != null) inner!!.optInt(at, -1) else card.optInt(flat, -1)
        return value.takeIf { it >= 0 }
    }

    // ---- titles ----------------------------------------------------------------------------

    fun info(o: JSONObject): TitleInfo {
        // Raw format objects are kept so isbn can search them as well as map them to Format.
        val formats = list(o.optJSONArray("formats"))
        val series = o.optJSONObject("detailedSeries")
        // Author falls back to the first creator's name, year prefers publishDateText, a NaN or
        // non-positive rating becomes 0.0, owned is null when absent, and releaseDate keeps only a
        // leading yyyy-mm-dd.
        return TitleInfo(
            id = str(o, "id", "titleId", "reserveId"),
            title = str(o, "title", "sortTitle"),
            author = str(o, "firstCreatorName").ifBlank { o.optJSONArray("creators")?.optJSONObject(0)?.let { str(it, "name") }.orEmpty() },
            coverUrl = cover(o.optJSONObject("covers")),
            kind = o.optJSONObject("type")?.let { str(it, "id") }.orEmpty(),
            formats = formats.map { Format(str(it, "id"), str(it, "name"), it.optBoolean("isLockedIn"), it.optLong("fileSize", 0).coerceAtLeast(0)) },
            formatLocked = o.optBoolean("isFormatLockedIn"),
            subtitle = str(o, "subtitle"),
            series = series?.let { str(it, "seriesName") }?.takeIf { it.isNotBlank() } ?: str(o, "series"),
            seriesOrder = series?.let { str(it, "readingOrder") }.orEmpty(),
            year = year(str(o, "publishDateText")) ?: year(str(o, "publishDate")).orEmpty(),
            stars = o.optDouble("starRating", 0.0).takeIf { it.isFinite() && it > 0 } ?: 0.0,
            starCount = o.optInt("starRatingCount").coerceAtLeast(0),
            subjects = names(o.optJSONArray("subjects")),
            languages = names(o.optJSONArray("languages")),
            publisher = listOf("publisher", "publisherAccount")
                .firstNotNullOfOrNull { o.optJSONObject(it)?.let { p -> str(p, "name") }?.takeIf(String::isNotBlank) }
                .orEmpty(),
            isbn = isbn(formats),
            description = plain(str(o, "description")),
            owned = if (o.has("isOwned") && !o.isNull("isOwned")) o.optBoolean("isOwned") else null,
            preRelease = o.optBoolean("isPreReleaseTitle"),
            releaseDate = str(o, "estimatedReleaseDate").take(10).takeIf { it.matches(DATE) }.orEmpty(),
        )
    }

    /**
     * Lucky-day copies are clamped at 0; the other counts pass through as optInt reads them.
     */
    fun hit(h: JSONObject): Hit = Hit(
        info = info(h),
        isAvailable = h.optBoolean("isAvailable"),
        isHoldable = h.optBoolean("isHoldable"),
        ownedCopies = h.optInt("ownedCopies"),
        availableCopies = h.optInt("availableCopies"),
        holdsCount = h.optInt("holdsCount"),
        waitDays = h.optInt("estimatedWaitDays"),
        luckyDayCopies = h.optInt("luckyDayAvailableCopies").coerceAtLeast(0),
    )

    fun searchPage(
        body: String,
        page: Int,
        perPage: Int,
        filters: SearchFilters = SearchFilters(),
    ): SearchPage {
        // Throws on a malformed body, like shelf.
        val j = JSONObject(body)
        val items = list(j.optJSONArray("items")).map(::hit)
        val links = j.optJSONObject("links")
        // total falls back to the number of hits on this page; next is null when links is absent,
        // otherwise whether a non-null next link exists.
        return SearchPage(
            hits = items,
            total = j.optInt("totalItems", items.size),
            page = page,
            perPage = perPage,
            next = links?.let { it.has("next") && !it.isNull("next") },
            filters = filters,
        )
    }

    fun subjects(body: String): List<Subject> {
        // A missing facets or subjects object gives an empty list.
        val subjects = JSONObject(body).optJSONObject("facets")?.optJSONObject("subjects")
        val items = subjects?.optJSONArray("items")
        return list(items)
            .map {
                // Entries with a blank id or name are dropped, and only the first entry for each
                // id is kept.
                Subject(
                    id = str(it, "id"),
                    name = str(it, "name").trim(),
                    count = it.optInt("totalItems").coerceAtLeast(0),
                )
            }
            .filter { it.id.isNotBlank() && it.name.isNotBlank() }
            .distinctBy { it.id }
    }

    /** Batched lookup answer, keyed by title id. */
    fun availability(body: String): Map<String, Availability> {
        // Insertion order follows the answer; a repeated id replaces the earlier value but keeps
        // the earlier position.
        val out = LinkedHashMap<String, Availability>()
        list(JSONObject(body).optJSONArray("items")).forEach { o ->
            val id = str(o, "id")
            // Items without an id cannot be keyed and are skipped.
            if (id.isBlank()) return@forEach
            out[id] = Availability(
                id = id,
                isAvailable = o.optBoolean("isAvailable"),
                availableCopies = o.optInt("availableCopies"),
                ownedCopies = o.optInt("ownedCopies"),
                luckyDayCopies = o.optInt("luckyDayAvailableCopies").coerceAtLeast(0),
                holdsCount = o.optInt("holdsCount"),
                waitDays = o.optInt("estimatedWaitDays"),
                isHoldable = o.optBoolean("isHoldable"),
                owned = if (o.has("isOwned") && !o.isNull("isOwned")) o.optBoolean("isOwned") else null,
            )
        }
        return out
    }

    // ---- helpers ---------------------------------------------------------------------------

    /** Turns an HTML description into plain text, keeping line and paragraph breaks. */
    fun plain(html: String): String {
        // Break and block tags become newlines before other tags are stripped, and entities are
        // decoded only after stripping, so a decoded &lt; is never mistaken for a tag.
        if (html.isBlank()) return ""
        // "<p>A&amp;B</p><p>C</p>" becomes "\nA&amp;B\n\nC\n", then "\nA&B\n\nC\n", and after
        // trimming each line, collapsing runs of three or more newlines and trimming the whole,
        // "A&B\n\nC".
        return html
            .replace(BREAK, "\n")
            .replace(BLOCK, "\n")
            .replace(TAG, "")
            .unescapeEntities()
            .lines().joinToString("\n") { it.replace(INLINE, " ").trim() }
            .replace(BLANK_LINES, "\n\n")
            .trim()
    }

    private fun String.unescapeEntities(): String = ENTITY.replace(this) { m ->
        val body = m.groupValues[1]
        // &#x2019; is read as hex, &#8217; as decimal and &amp; through NAMED.
        val code = when {
            body.startsWith("#x") || body.startsWith("#X") -> body.drop(2).toIntOrNull(16)
            body.startsWith("#") -> body.drop(1).toIntOrNull()
            else -> NAMED[body]
        }
        // Unknown, invalid or NUL code points stay as written.
        if (code == null || !Character.isValidCodePoint(code) || code == 0) m.value
        else String(Character.toChars(code))
    }

    /**
     * Returns the first four-digit year from 1500 to 2099 not touching other digits, so "March 12,
     * 2019" gives "2019".
     */
    private fun year(s: String): String? = YEAR.find(s)?.value

    /**
     * Formats whose id is in Format.DOWNLOADABLE are tried first; the sort is stable, so order
     * within each group is kept. Each format's own isbn field is used before its first identifier
     * of type ISBN.
     */
    private fun isbn(formats: List<JSONObject>): String = formats.sortedBy { if (str(it, "id") in Format.DOWNLOADABLE) 0 else 1 }
        .firstNotNullOfOrNull { f ->
            str(f, "isbn").ifBlank {
                list(f.optJSONArray("identifiers")).firstOrNull { id -> str(id, "type").equals("ISBN", ignoreCase = true) }?.let { str(it, "value") }
            }?.takeIf(String::isNotBlank)
        }.orEmpty()

    /**
     * Blank names are dropped and repeats removed, keeping first occurrence order.
     */
    private fun names(a: JSONArray?) = list(a).map { str(it, "name") }.filter(String::isNotBlank).distinct()

    /**
     * Cover sizes are tried in the order 300, 510, then 150 wide; the first non-blank href wins.
     */
    private fun cover(c: JSONObject?): String {
        if (c == null) return ""
        for (key in listOf("cover300Wide", "cover510Wide", "cover150Wide")) {
            val href = c.optJSONObject(key)?.let { str(it, "href") }?.takeIf(String::isNotBlank)
            if (href != null) return href
        }
        return ""
    }

    /**
     * Parses an ISO instant, offset date-time or date (end of that day in [zone]) to epoch millis;
     * 0 when blank or unreadable.
     */
    fun expiry(s: String, zone: ZoneId = ZoneId.systemDefault()): Long {
        // Each form is tried in turn; a plain date reads its first 10 characters and maps to the
        // last instant of that day in zone, so a loan stays valid through its expiry day.
        if (s.isBlank()) return 0
        return runCatching { Instant.parse(s).toEpochMilli() }.recoverCatching {
            OffsetDateTime.parse(s).toInstant().toEpochMilli()
        }.recoverCatching {
            LocalDate.parse(s.take(10)).atTime(LocalTime.MAX).atZone(zone).toInstant().toEpochMilli()
        }.getOrDefault(0)
    }

    /**
     * Parses when a loan's renewal window opens. Accepts epoch seconds or epoch millis as a number
     * string, and the ISO forms; 0 when blank or unreadable.
     */
    fun startOf(s: String, zone: ZoneId = ZoneId.systemDefault()): Long {
        val raw = s.trim()
        if (raw.isEmpty()) return 0
        // Numbers below 1e11 are taken as seconds and others as millis, so 1_700_000_000 becomes
        // 1_700_000_000_000; zero or negative gives 0.
        raw.toLongOrNull()?.let { return if (it <= 0) 0 else if (it < 100_000_000_000L) it * 1_000 else it }
        return runCatching { Instant.parse(raw).toEpochMilli() }.recoverCatching {
            OffsetDateTime.parse(raw).toInstant().toEpochMilli()
        }.recoverCatching {
            // A date-time without offset is read in zone, and a plain date maps to the start of
            // that day, unlike expiry's end of day.
            LocalDateTime.parse(raw).atZone(zone).toInstant().toEpochMilli()
        }.recoverCatching {
            LocalDate.parse(raw.take(10)).atStartOfDay(zone).toInstant().toEpochMilli()
        }.getOrDefault(0)
    }

    private val DATE = Regex("""\d{4}-\d{2}-\d{2}""")
    /**
     * The lookarounds stop a match inside a longer number, so "120190" yields no year.
     */
    private val YEAR = Regex("""(?<!\d)(1[5-9]|20)\d\d(?!\d)""")
    private val TAG = Regex("<[^>]*>")
    private val BREAK = Regex("(?i)<br\\s*/?>")
    private val BLOCK = Regex("(?i)</?(p|div|li|ul|ol|h[1-6]|blockquote)\\b[^>]*>")
    /**
     * Includes the no-break space, so a decoded &nbsp; collapses with ordinary spaces.
     */
    private val INLINE = Regex("[ \\t\\u00A0]+")
    private val BLANK_LINES = Regex("\n{3,}")
    /**
     * Named entities are 2 to 8 letters; numeric ones allow up to 7 decimal or 6 hex digits, and
     * values past the Unicode range are left as written.
     */
    private val ENTITY = Regex("""&(#[0-9]{1,7}|#[xX][0-9a-fA-F]{1,6}|[a-zA-Z]{2,8});""")

    /**
     * Returns the first key that is present and not JSON null, converted with toString, so the
     * number 42 gives "42" and a nested object its JSON text; "" when none match.
     */
    internal fun str(o: JSONObject, vararg keys: String): String {
        for (k in keys) {
            if (o.has(k) && !o.isNull(k)) return o.opt(k).toString()
        }
        return ""
    }

    /**
     * Null arrays and non-object elements are silently dropped, so every caller can map the result
     * without null checks.
     */
    private fun list(a: JSONArray?): List<JSONObject> =
        if (a == null) emptyList() else (0 until a.length()).mapNotNull { a.optJSONObject(it) }
}
