package com.dorlarex.reader.data

import kotlin.math.roundToInt

/**
 * Maps 0-based screen indexes to 1-based reference pages of about [CHARS_PER_PAGE]
 * characters each, and back.
 */
object Pages {
    const val CHARS_PER_PAGE = 1600

    /**
     * Rounds to nearest, never below 1: 2400 chars gives 2 pages.
     */
    fun total(textChars: Int): Int =
        (textChars.toFloat() / CHARS_PER_PAGE).roundToInt().coerceAtLeast(1)

    /** 1-based page that 0-based screen [idx] sits on. */
    fun at(idx: Int, count: Int, total: Int): Int {
        if (count <= 1) return 1
        val frac = idx.toFloat() / (count - 1)
        // First screen maps to page 1, last to total; idx 5 of 11 screens with total 3 gives page
        // 2.
        return ((frac * (total - 1)).roundToInt().coerceIn(0, total - 1)) + 1
    }

    /** 0-based screen index for a 1-based [page]. */
    fun screenFor(page: Int, total: Int, count: Int): Int {
        if (total <= 1) return 0
        val t = total - 1
        val frac = (page - 1).coerceIn(0, t).toFloat() / t
        return (frac * (count - 1)).roundToInt().coerceIn(0, 0.coerceAtLeast(count - 1))
    }

    /** What to show as "current" page (1-based). */
    fun shown(idx: Int, count: Int, total: Int): Int =
        if (total > 0) at(idx, count, total) else idx + 1

    /**
     * Rescale a screen index saved against one screen count ([pages]) to the current screen
     * count ([count]), so the position lands near the same spot.
     */
    fun rescale(idx: Int, pages: Int, count: Int): Int {
        if (pages <= 0 || count <= 0 || pages == count) return idx
        // Long product avoids Int overflow; idx 10 saved at 20 screens becomes 20 at 40.
        return ((idx.toLong() * count) / pages).toInt().coerceIn(0, count - 1)
    }
}
