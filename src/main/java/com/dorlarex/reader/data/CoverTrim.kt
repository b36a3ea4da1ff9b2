package com.dorlarex.reader.data

/**
 * Finds a cover's artwork inside a paper-coloured margin.
 */
internal object CoverTrim {

    /** Narrowest artwork aspect (width / height) accepted. */
    private const val MIN_ASPECT = 0.55

    /** Widest artwork aspect (width / height) accepted. */
    private const val MAX_ASPECT = 0.82

    /** Smallest share of the cover's width and height the artwork must span. */
    private const val MIN_SHARE = 0.25

    /** Channel value at or above which a pixel counts as paper. */
    private const val PAPER = 236

    /** Share of the artwork's bounding box that must be non-paper. */
    private const val PICTURE_FILL = 0.6

    /**
     * The artwork's bounds `[l, t, r, b)` inside its own margin, or null.
     */
    fun picture(px: IntArray, w: Int, h: Int): IntArray? {
        if (w <= 0 || h <= 0 || px.size < w * h) return null

        // Bounds start outside the image, so the first non-paper pixel sets all four.
        var l = w
        var t = h
        var r = -1
        var b = -1
        for (y in 0 until h) {
            val row = y * w
            for (x in 0 until w) {
                if (paper(px[row + x])) continue
                if (x < l) l = x
                if (x > r) r = x
                if (y < t) t = y
                if (y > b) b = y
            }
        }
        // r stays -1 only if no pixel is non-paper.
        if (r < 0) return null  // all paper

        val ww = r - l + 1
        val hh = b - t + 1

        // No margin worth trimming.
        if (ww >= w - 2 && hh >= h - 2) return null
        // Artwork too small a part of the cover.
        if (ww < w * MIN_SHARE) return null
        if (hh < h * MIN_SHARE) return null

        // Count non-paper pixels inside the bounds.
        var marks = 0L
        for (y in t..b) {
            val row = y * w
            for (x in l..r) {
                if (!paper(px[row + x])) marks++
            }
        }
        // Example: a 100×150 box needs at least 9000 non-paper pixels.
        if (marks < ww.toLong() * hh * PICTURE_FILL) return null

        // The artwork's own aspect must stay in range.
        val aspect = ww.toDouble() / hh
        // Example: a 300×400 box gives 0.75, which is in range.
        if (aspect < MIN_ASPECT) return null
        if (aspect > MAX_ASPECT) return null

        // Right and bottom are exclusive, one past the last artwork pixel.
        return intArrayOf(l, t, r + 1, b + 1)
    }

    private fun paper(c: Int): Boolean {
        // Nearly transparent, or light in every colour channel.
        if ((c ushr 24) < 16) return true
        return ((c ushr 16) and 0xff) >= PAPER &&
               ((c ushr 8) and 0xff) >= PAPER &&
                (c and 0xff) >= PAPER
    }
}
