/*
 * Answers which chapter a page belongs to and where that chapter ends, using the (title, start
 * page) pairs given to of. It keeps two sorted arrays: the starts of entries with a non-blank
 * title, matched index for index with those titles, and every start, titled or not. titleAt and
 * endOf both binary-search for the last start at or before a page.
 */
package com.dorlarex.reader.data

/** Maps reading position (a page in the current rendering) to a chapter. */
class Chapters private constructor(
    private val titledStarts: IntArray,
    private val titles: Array<String>,
    private val allStarts: IntArray,
) {
    val isEmpty get() = allStarts.isEmpty()

    fun titleAt(page: Int): String {
        val i = lastAtOrBefore(titledStarts, page)
        return if (i >= 0) titles[i] else ""
    }

    fun endOf(page: Int, pageCount: Int): Int {
        // With starts [0, 10, 10, 25] and page 12, the last start at or before the page is index
        // 2, so the end is 25; page 30 runs to pageCount.
        val i = lastAtOrBefore(allStarts, page) + 1
        return if (i < allStarts.size) allStarts[i] else pageCount
    }

    private fun lastAtOrBefore(a: IntArray, page: Int): Int {
        var lo = 0
        var hi = a.size - 1
        var ans = -1
        while (lo <= hi) {
            val mid = (lo + hi) ushr 1
            if (a[mid] <= page) { ans = mid; lo = mid + 1 } else hi = mid - 1
        }
        return ans
    }

    companion object {
        val NONE = Chapters(IntArray(0), emptyArray(), IntArray(0))

        private val NUMBERED = Regex("""(\d{1,3}|(?=[IVXLC])(?:C[D]|D?C{0,3})(?:X[CL]|L?X{0,3})(?:I[XV]|V?I{0,3}))\.?""")

        fun of(entries: List<Pair<String, Int>>): Chapters {
            val e = entries.filter { it.second >= 0 }
            if (e.isEmpty()) return NONE
            // Untitled entries stay only in allStarts, where they still end the previous chapter.
            val titled = e.map { (title, start) -> clean(title) to start }
                .filter { it.first.isNotEmpty() }.sortedBy { it.second }
            return Chapters(
                titledStarts = titled.map { it.second }.toIntArray(),
                titles = titled.map { it.first }.toTypedArray(),
                allStarts = e.map { it.second }.sorted().toIntArray(),
            )
        }

        // A bare arabic or roman number is shown as "Chapter N".
        fun displayName(title: String): String {
            val t = title.trim()
            val n = NUMBERED.matchEntire(t)
            return if (n != null) "Chapter ${n.groupValues[1]}" else t
        }

        private fun clean(s: String): String = s.replace(Regex("\\s+"), " ").trim()
    }
}
