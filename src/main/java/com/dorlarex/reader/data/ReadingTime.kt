package com.dorlarex.reader.data

/** Pure reading stats behind the shelf and the status bar: % read, time left, and the shelf line. */
object ReadingTime {
    /** Fewest samples needed before a time-left estimate is given. */
    const val MIN_SAMPLES = 5

    /** Estimated reading seconds left, or null while there are too few samples or no positive pace. */
    fun secondsLeft(secondsPerBook: Float, samples: Int, fractionLeft: Float): Float? {
        if (samples < MIN_SAMPLES || secondsPerBook <= 0f) return null
        // Clamping keeps the result between zero and the whole-book time; e.g. 3600 s per book
        // with 0.25 left gives 900 s.
        return secondsPerBook * fractionLeft.coerceIn(0f, 1f)
    }

    /** "39 min left" / "2 h 5 min left" / "<1 min left". */
    fun left(seconds: Float): String {
        // Truncates, so 119 s reads as 1 min, and 3750 s is 62 min, shown as "1 h 2 min left".
        val minutes = (seconds / 60f).toInt()
        return when {
            minutes < 1 -> "<1 min left"
            minutes < 60 -> "$minutes min left"
            else -> "${minutes / 60} h ${minutes % 60} min left"
        }
    }

    /** Whole-book percent, preferring the page fraction over the stored position fraction. */
    fun percent(page: Int, pageCount: Int, progress: Float): Int =
        if (pageCount > 1) {
            (page * 100 / (pageCount - 1)).coerceIn(0, 100)
        } else {
            (progress.coerceIn(0f, 1f) * 100).toInt()
        }

    /** Fraction of the book not yet read, for the time-left estimate. */
    fun fractionLeft(page: Int, pageCount: Int, progress: Float): Float =
        if (pageCount > 1) {
            ((pageCount - page).toFloat() / pageCount).coerceIn(0f, 1f)
        } else {
            // Used when page count is one or less, as percent() does; the clamp keeps the fraction within 0..1.
            1f - progress.coerceIn(0f, 1f)
        }

    /** The shelf sub-line: "EPUB  ·  41% completed  ·  39 min left"; time only when known and not finished. */
    fun shelfLine(format: String, percent: Int, secondsLeft: Float?): String =
        buildList {
            add(format.uppercase())
            add("$percent% completed")
            if (secondsLeft != null && percent < 100) add(left(secondsLeft))
        }.joinToString("  ·  ")
}
