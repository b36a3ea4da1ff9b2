package com.dorlarex.reader.plugin.libby

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * Words, because people read instead of squinting at codes.
 */
object LibbyText {

    /** Longest waiting times measured in something humans can picture, largest first. */
    private val waitUnits = listOf("month" to 30.4375, "week" to 7.0)

    const val AVAILABLE_NOW = "Available now"

    /** Days left on a loan, or that it has ended. */
    fun due(expires: Long, now: Long = System.currentTimeMillis()): String {
        if (expires <= 0) return ""
        if (expires < now) return "Loan ended"
        val zone = ZoneId.systemDefault()
        // Days are counted between calendar dates in the system zone, not in 24-hour spans, so a
        // loan ending at 00:30 tomorrow reads "Due tomorrow". The check above keeps this count
        // from going negative.
        val days = ChronoUnit.DAYS.between(
            Instant.ofEpochMilli(now).atZone(zone).toLocalDate(),
            Instant.ofEpochMilli(expires).atZone(zone).toLocalDate()
        )
        return when (days) {
            0L -> "Due today"
            1L -> "Due tomorrow"
            else -> "Due in $days days"
        }
    }

    /** The date with the year left off once it is the year you are in. */
    fun dueOn(expires: Long, now: Long = System.currentTimeMillis()): String? {
        if (expires <= 0) return null
        val zone = ZoneId.systemDefault()
        val due = Instant.ofEpochMilli(expires).atZone(zone).toLocalDate()
        val thisYear = Instant.ofEpochMilli(now).atZone(zone).year
        val pattern = if (due.year == thisYear) "MMM d" else "MMM d, yyyy"
        return due.format(DateTimeFormatter.ofPattern(pattern, Locale.getDefault()))
    }

    fun borrowed(expires: Long, now: Long = System.currentTimeMillis()): String =
        dueOn(expires, now)?.let { "Borrowed, due $it" } ?: "Borrowed"

    fun renewed(expires: Long, now: Long = System.currentTimeMillis()): String =
        dueOn(expires, now)?.let { "Renewed, due $it" } ?: "Renewed"

    /** When a loan can next be renewed: a time of day if that is today, otherwise the date. */
    fun renewFrom(at: Long, now: Long, time: (Long) -> String): String {
        val zone = ZoneId.systemDefault()
        val same = Instant.ofEpochMilli(now).atZone(zone).toLocalDate() ==
            Instant.ofEpochMilli(at).atZone(zone).toLocalDate()
        val soon = if (same) time(at) + " today" else dueOn(at, now) ?: ""
        return "Can be renewed from $soon"
    }

    fun holdPlaced(position: Int?): String =
        listOfNotNull("Hold placed", position?.let { place(it) }).joinToString(", ")

    /** Where you stand, spoken. */
    fun place(position: Int): String? = when {
        position <= 0 -> null
        position == 1 -> "next in line"
        else -> "${ordinal(position)} in line"
    }

    fun ordinal(n: Int): String {
        val s = when {
            // The 11..13 test has to come before the last-digit tests, so that 11, 12, 13, 111 and
            // 112 all take "th".
            n % 100 in 11..13 -> "th"
            n % 10 == 1 -> "st"
            n % 10 == 2 -> "nd"
            n % 10 == 3 -> "rd"
            else -> "th"
        }
        return "$n$s"
    }

    /**
     * Whether the card has reached its limit.  Null means go ahead and try.
     */
    fun full(count: Int, limit: Int, what: String): String? =
        if (limit > 0 && count >= limit) {
            // With a limit of 1 the noun goes singular: "1 of 1 loan".
            val noun = if (limit == 1) what.removeSuffix("s") else what
            "$count of $limit $noun on this card"
        } else null

    /**
     * Null for an ebook; otherwise the format, which is read in Libby.
     */
    fun readsAs(info: TitleInfo): String? =
        if (info.isEbook) null else "${info.kind}, in Libby"

    /** One line for a hold: its state, place in line and wait, capitalized. */
    fun holdLine(h: Hold, inResults: Boolean = false): String {
        val list = mutableListOf<String>()
        if (h.isAvailable) {
            list.add("your copy is ready")
        } else if (h.suspended) {
            list.add("delivery paused")
        } else {
            if (h.info.preRelease) {
                // The date is lowercased because it sits mid-line; the whole line is capitalized
                // once at the end.
                list.add(coming(h.info.releaseDate).replaceFirstChar { it.lowercase() })
            }
            place(h.position)?.let { list.add(it) }
            wait(h.waitDays)?.let { list.add(it) }
        }
        // An empty list only happens for a hold with no place, no wait and no release date. "on
        // hold" goes first so the line still names its state.
        if (inResults || list.isEmpty()) list.add(0, "on hold")
        readsAs(h.info)?.let { list.add(it) }
        return list.joinToString("  \u00b7  ").replaceFirstChar { it.uppercase() }
    }

    /** Download size, roughly. */
    fun size(bytes: Long): String? {
        if (bytes <= 0) return null
        if (bytes < 1_000_000) {
            // Adding 500 rounds to the nearest KB: 1,499 bytes gives 1 KB and 1,500 gives 2.
            // Anything under 500 bytes still shows as 1 KB.
            val kb = ((bytes + 500) / 1_000).coerceAtLeast(1)
            return "about $kb KB"
        }
        // 1,250,000 bytes gives "1.3". Without toPlainString, stripTrailingZeros would turn 20.0
        // into "2E+1".
        val mb = BigDecimal.valueOf(bytes / 1_000_000.0)
            .setScale(1, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
        return "about $mb MB"
    }

    /** A loan period, read as a loan period. */
    fun period(p: Period): String =
        "${p.n} ${if (p.n == 1) p.unit.removeSuffix("s") else p.unit}"

    /**
     * How long the wait is: in months or weeks once it is at least three of them, otherwise days.
     */
    fun wait(days: Int): String? {
        if (days <= 0) return null
        // A unit is used only once the wait fills three of it. 91 days is under 3 × 30.4375 =
        // 91.31, so it reads "about 13 weeks", while 92 days reads "about 4 months". 20 days stays
        // "about 20 days".
        val (unit, dayPer) = waitUnits.firstOrNull { days >= 3 * it.second } ?: ("day" to 1.0)
        val n = Math.ceil(days / dayPer).toInt()
        return "about $n $unit${if (n == 1) "" else "s"}"
    }

    /** The queue, spoken.  Null when nobody is waiting. */
    fun waiting(holds: Int, copies: Int): String? {
        if (holds <= 0) return null
        if (copies <= 0) return "$holds waiting"
        return "$holds waiting on $copies cop${if (copies == 1) "y" else "ies"}"
    }

    /** The gift, named. */
    fun lucky(copies: Int): String? = if (copies > 0) "+$copies Lucky Day" else null

    /** Which book of its series this is, and its year.  Null means there was nothing worth saying. */
    fun about(info: TitleInfo): String? {
        val order = info.seriesOrder.trim()
        val series = info.series.trim().ifBlank { null }?.let { s ->
            if (order.isEmpty()) s
            else if (order.any { it == '-' || it == ',' || it == '&' }) "Books $order of $s"
            else "Book $order of $s"
        }
        val parts = listOfNotNull(series, info.year.ifBlank { null })
        return parts.joinToString(", ").ifBlank { null }
    }

    /**
     * The release date of a title that is not out yet, or "Coming soon" when there is no usable
     * future date.
     */
    fun coming(date: String, today: LocalDate = LocalDate.now()): String {
        val released = try {
            LocalDate.parse(date)
        } catch (e: Exception) {
            null
        } ?: return "Coming soon"
        // A release date of today or earlier also reads "Coming soon".
        if (!released.isAfter(today)) return "Coming soon"
        val pattern = if (released.year == today.year) "MMM d" else "MMM d, yyyy"
        return "Coming ${released.format(DateTimeFormatter.ofPattern(pattern, Locale.getDefault()))}"
    }

    fun stars(info: TitleInfo): String? {
        val r = info.stars
        if (r <= 0) return null
        val rated = info.starCount
        val n = if (rated > 0) " from ${"%,d".format(Locale.getDefault(), info.starCount)} " +
            "rating${if (info.starCount == 1) "" else "s"}" else ""
        // Locale.US keeps the decimal point a dot, while the rating count uses the default
        // locale's grouping.
        return "${"%.1f".format(Locale.US, r)} stars$n"
    }

    /**
     * The signed-in cards, counted as libraries.  The cards are still counted when there are more
     * of them than libraries, and cards that need signing in again are named last.
     */
    fun librariesLine(cards: List<Card>, refused: Int): String {
        if (cards.isEmpty()) return "Add a library"
        // A card with a blank library key counts by its own id.
        val libraries = cards.distinctBy { it.libraryKey.ifBlank { it.id } }.size
        // More cards than libraries means some library holds two or more cards.
        val cardsPart = if (cards.size > libraries) ", ${cards.size} cards" else ""
        val refusedPart = if (refused > 0) ", $refused to sign in again" else ""
        return "$libraries librar${if (libraries == 1) "y" else "ies"}$cardsPart$refusedPart"
    }

    /**
     * The card's own name, if it has one, and the account it is signed in with.
     */
    fun cardLine(c: Card): String? {
        val raw = c.username.trim()
        val digits = raw.filter { it.isDigit() }
        val account = when {
            raw.isEmpty() -> null
            // A card number, possibly spaced or dashed, shows only its last four digits.
            digits.length >= 5 && raw.all { it.isDigit() || it == ' ' || it == '-' } ->
                "Card ending ${digits.takeLast(4)}"
            else -> "Signed in as $raw"
        }
        // A name with no letters, or one that only repeats the library's name, is left out.
        val given = c.cardName.trim().takeUnless { name ->
            name.isEmpty() || !name.any { it.isLetter() } ||
                name.equals(c.libraryName.trim(), ignoreCase = true)
        }
        val named = (given ?: "").let { if (it.isEmpty()) null else "\"$it\"" }
        return listOfNotNull(named, account).joinToString("  \u00b7  ").ifBlank { null }
    }

    /**
     * Whether the two lookups want different credentials.  First reference equality, then
     * [Found.sameAsk].
     */
    fun swapped(was: Found?, now: Found?): Boolean {
        // Two nulls are the same reference, so they count as unchanged.
        if (was === now) return false
        if (was == null || now == null) return true
        return !now.sameAsk(was)
    }

    /** Display name for a sort key. */
    fun sortName(sort: String): String = when (sort) {
        "newlyadded" -> "Newly added"
        "mostpopular" -> "Most popular"
        else -> "Relevance"
    }

    /** The header names what is actually behind it. */
    fun listName(query: String, subject: String?, lead: String, f: SearchFilters): String = when {
        query.isNotBlank() -> "Results for \"$query\""
        subject != null -> subject
        // With lead "available", the availability filter outranks a chosen sort. Otherwise the
        // sort name wins over the filter.
        lead == Found.BY_AVAILABLE && f.availableOnly -> AVAILABLE_NOW
        f.sort != SearchFilters.RELEVANCE -> sortName(f.sort)
        f.availableOnly -> AVAILABLE_NOW
        else -> "All titles"
    }

    fun number(n: Int): String = "%,d".format(Locale.getDefault(), n)

    /** Names joined as "A, B and C". */
    fun and(names: List<String>): String = when (names.size) {
        // No names gives an empty string and one name gives just that name.
        0, 1 -> names.joinToString()
        else -> "${names.dropLast(1).joinToString(", ")} and ${names.last()}"
    }

    /**
     * Word-safe, because a subtitle ends where it ends and not in the middle of a word.
     */
    fun clip(s: String, max: Int): String {
        if (s.length <= max) return s
        // If the clipped text has no space, substringBeforeLast keeps all of it, so the cut falls
        // mid-word. The result can run three characters past max.
        return s.take(max).substringBeforeLast(' ').trimEnd(',', ';', ':', '.') + "..."
    }
}
