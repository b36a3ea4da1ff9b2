package com.dorlarex.reader.data

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * The status bar layout: six zones, each holding an ordered list of items,
 * plus an optional display style per item and the set of bars (top/bottom)
 * that are switched off. Persisted as one JSON object.
 */
class StatusLayout private constructor(
    private val zones: Map<StatusZone, MutableList<StatusItem>>,
    private val styles: MutableMap<StatusItem, Style>,
    private val off: MutableSet<Boolean> = mutableSetOf(),   // true==top, false==bottom
) {

    data class Style(
        val tone: StatusTone = StatusTone.GREY,
        val size: Int = DEFAULT_SIZE,
    )

    // ------------------------------------------------------------ reading

    fun items(zone: StatusZone): List<StatusItem> = zones.getValue(zone).toList()
    fun zoneOf(item: StatusItem): StatusZone? =
        zones.entries.firstOrNull { item in it.value }?.key
    fun on(top: Boolean) = top !in off
    fun setOn(top: Boolean, on: Boolean): StatusLayout {
        if (on) off.remove(top) else off.add(top); return this
    }
    /** True when the item sits in a zone whose bar is switched on. */
    fun shows(item: StatusItem): Boolean = zoneOf(item)?.let { on(it.top) } == true
    /**
     * Checks contents only; a bar that is switched off can still be non-empty.
     */
    fun isEmpty(top: Boolean): Boolean =
        StatusZone.bar(top).all { zones.getValue(it).isEmpty() }
    /**
     * Items placed in no zone, in enum order.
     */
    val hidden: List<StatusItem>
        get() = StatusItem.entries.filter { zoneOf(it) == null }
    fun style(item: StatusItem): Style = styles[item] ?: Style()
    fun tone(item: StatusItem): StatusTone = style(item).tone
    fun size(item: StatusItem): Int = style(item).size
    /** The largest item size on the bar; 0 when the bar is off or empty. */
    fun maxSize(top: Boolean): Int = if (!on(top)) 0
        else StatusZone.bar(top).flatMap { zones.getValue(it) }
            .maxOfOrNull { size(it) } ?: 0

    // ------------------------------------------------------------ editing

    fun move(item: StatusItem, zone: StatusZone, index: Int = -1): StatusLayout {
        // Removing first keeps each item in at most one zone. When moving within the same zone,
        // index counts positions in the list without the item.
        remove(item)
        val list = zones.getValue(zone)
        // Any index outside 0..size, including the default -1, appends to the end.
        if (index in 0..list.size) list.add(index, item) else list.add(item)
        return this
    }

    fun remove(item: StatusItem): StatusLayout {
        zones.values.forEach { it.remove(item) }
        return this
    }

    fun setTone(item: StatusItem, tone: StatusTone): StatusLayout =
        setStyle(item, style(item).copy(tone = tone))

    /**
     * Any px is snapped to the nearest ladder step. Ties go to the smaller step, so 30 becomes 28.
     */
    fun setSize(item: StatusItem, px: Int): StatusLayout =
        setStyle(item, style(item).copy(size = snap(px)))

    /** Step through the size ladder; false at either end. */
    fun step(item: StatusItem, by: Int): Boolean {
        // Stored sizes are always snapped onto SIZES, so indexOf finds the current step. For
        // example, 28 is index 2, and by = 1 gives 32.
        val next = SIZES.indexOf(size(item)) + by
        if (next !in SIZES.indices) return false
        setSize(item, SIZES[next])
        return true
    }

    private fun setStyle(item: StatusItem, s: Style): StatusLayout {
        // Dropping default styles makes an explicit default serialize the same as none, which
        // keeps equals consistent.
        if (s == Style()) styles.remove(item) else styles[item] = s   // defaults stay implicit
        return this
    }

    /**
     * Lists, the style map and the off set are copied, so editing the copy leaves this layout
     * unchanged.
     */
    fun copy(): StatusLayout = StatusLayout(
        zones.mapValues { it.value.toMutableList() },
        styles.toMutableMap(), off.toMutableSet(),
    )

    // -------------------------------------------------------- persistence

    fun toJson(): String {
        val zonesJson = JSONObject()
        for (z in StatusZone.entries) {
            zonesJson.put(z.key, JSONArray(zones.getValue(z).map { it.key }))
        }
        val stylesJson = JSONObject()
        for (i in StatusItem.entries) {
            styles[i]?.let {
                stylesJson.put(i.key, JSONObject().put("tone", it.tone.key).put("size", it.size))
            }
        }
        return JSONObject()
            .put("v", VERSION)
            .put("zones", zonesJson)
            .put("styles", stylesJson)
            .also {
                // "off" is omitted when both bars are on. parse reads a missing array as both on.
                if (off.isNotEmpty()) {
                    // Fixed top-then-bottom order keeps the output independent of set iteration
                    // order.
                    it.put("off", JSONArray(listOf(true, false).filter { t -> t in off }.map { t -> if (t) "top" else "bottom" }))
                }
            }
            .toString()
    }

    /**
     * Equality compares serialized JSON. toJson walks zones and styles in enum order and writes
     * off as top then bottom, so equal layouts give equal strings.
     */
    override fun equals(other: Any?) = other is StatusLayout && other.toJson() == toJson()
    override fun hashCode() = toJson().hashCode()
    override fun toString() = toJson()

    // ------------------------------------------------------------ display

    /** Display text for every item, built from the given facts. */
    fun texts(f: StatusFacts): Map<StatusItem, String> {
        val title = f.title.trim()
        val chapter = f.chapter.trim()
        // A chapter named like the book is dropped while the title is shown.
        val chapterText = if (chapter.isEmpty() || (shows(StatusItem.TITLE) &&
                    title.isNotEmpty() && chapter.equals(title, ignoreCase = true))
        ) "" else Chapters.displayName(chapter)
        // Every item gets an entry; an empty string means there is nothing to show. Page needs
        // both numbers positive, and a negative percent is blank.
        return mapOf(
            StatusItem.CLOCK to f.clock,
            StatusItem.BATTERY to f.battery,
            StatusItem.TITLE to title.uppercase(),
            StatusItem.CHAPTER to chapterText,
            StatusItem.PAGE to if (f.pages > 0 && f.page > 0)
                "Page ${f.page} of ${f.pages}" else "",
            StatusItem.PERCENT to if (f.percent >= 0) "${f.percent}% completed" else "",
            StatusItem.CHAPTER_TIME to f.chapterLeft.textsLeft("in chapter"),
            StatusItem.BOOK_TIME to f.bookLeft.textsLeft("in book"),
        )
    }

    /** Appends the noun, unless the text is blank or starts with "Learning". */
    private fun String.textsLeft(noun: String): String = when {
        isBlank() -> ""
        // Text starting with "Learning" is shown as is, without the noun.
        startsWith("Learning") -> this
        else -> "$this $noun"
    }

    companion object {
        const val VERSION = 1
        const val DEFAULT_SIZE = 28
        const val SEPARATOR = "  ·  "

        /** The size ladder. */
        val SIZES = intArrayOf(22, 25, 28, 32, 36, 40, 46)

        /** Snap an arbitrary size to the nearest ladder step. */
        private fun snap(px: Int): Int = SIZES.minByOrNull { abs(it - px) }!!

        /**
         * Default layout: clock top-left, title top-center, page and percent
         * on the bottom bar. Built through the same [move] path the designer uses.
         */
        fun default(): StatusLayout = migrate(
            showClock = true, showTitle = true, showChapter = false,
            bottomSlots = listOf("page", "percent"),
        )

        /** Builds a layout from the old three-slot overlay settings. */
        fun migrate(
            showClock: Boolean,
            showTitle: Boolean,
            showChapter: Boolean,
            bottomSlots: List<String>,
        ): StatusLayout {
            return blank().apply {
                if (showClock) move(StatusItem.CLOCK, StatusZone.TOP_LEFT)
                if (showTitle)
                    move(StatusItem.TITLE, StatusZone.TOP_CENTER)
                // The chapter goes right of the title, or centered without one.
                if (showChapter) move(
                    StatusItem.CHAPTER,
                    if (showTitle) StatusZone.TOP_RIGHT else StatusZone.TOP_CENTER,
                )
                // Unknown slot keys are ignored, and only the first three slots are used, one per
                // bottom zone. An item already placed on the top bar stays there.
                val map = mapOf(
                    "page" to StatusItem.PAGE, "percent" to StatusItem.PERCENT,
                    "chapter" to StatusItem.CHAPTER_TIME, "book" to StatusItem.BOOK_TIME,
                    "clock" to StatusItem.CLOCK, "title" to StatusItem.TITLE,
                )
                // Left-most third holds the first bar slot, and so on.
                bottomSlots.take(3).forEachIndexed { i, key ->
                    map[key]?.let { item -> if (zoneOf(item) == null) move(item, StatusZone.bar(false)[i]) }
                }
            }
        }

        /** A blank layout: every zone present but empty. */
        private fun blank(): StatusLayout = StatusLayout(
            zones = StatusZone.entries.associateWith { mutableListOf<StatusItem>() },
            styles = mutableMapOf(),
        )

        fun empty(): StatusLayout = blank()

        fun parse(json: String?): StatusLayout? {
            if (json.isNullOrBlank()) return null
            // Malformed JSON yields null instead of throwing.
            return try {
                val o = JSONObject(json)
                // Without a zones object the whole document is rejected. A missing zone array just
                // leaves that zone empty.
                val zonesJson = o.optJSONObject("zones") ?: return null
                val layout = blank()
                for (z in StatusZone.entries) {
                    val arr = zonesJson.optJSONArray(z.key) ?: continue
                    for (k in 0 until arr.length()) {
                        // Unknown keys are skipped. An item listed twice stays where it first
                        // appears, scanning zones in enum order.
                        StatusItem.of(arr.optString(k))?.let { item ->
                            if (layout.zoneOf(item) == null) layout.zones.getValue(z).add(item)
                        }
                    }
                }
                o.optJSONObject("styles")?.let { st ->
                    for (item in StatusItem.entries) {
                        st.optJSONObject(item.key)?.let { s ->
                            val tone = StatusTone.entries.firstOrNull { it.key == s.optString("tone") } ?: StatusTone.GREY
                            // A missing size becomes 28 and an unknown tone becomes GREY. A style
                            // equal to the default is not stored.
                            layout.setStyle(item, Style(tone, snap(s.optInt("size", DEFAULT_SIZE))))
                        }
                    }
                }
                o.optJSONArray("off")?.let { arr ->
                    for (i in 0 until arr.length()) {
                        when (arr.optString(i)) { "top" -> layout.off.add(true); "bottom" -> layout.off.add(false) }
                    }
                }
                layout
            } catch (_: Exception) { null }
        }

        fun batteryText(level: Int, scale: Int, charging: Boolean): String {
            // A non-positive scale returns early, which also avoids division by zero.
            if (level < 0 || scale <= 0) return ""
            // Integer division truncates, so level 7 of scale 9 gives 77. The clamp covers a level
            // above scale.
            val pct = (level * 100 / scale).coerceIn(0, 100)
            return if (charging) "$pct% charging" else "$pct%"
        }

        fun clockText(millis: Long = System.currentTimeMillis()): String =
            SimpleDateFormat("h:mm a", Locale.getDefault()).format(Date(millis))
    }
}
