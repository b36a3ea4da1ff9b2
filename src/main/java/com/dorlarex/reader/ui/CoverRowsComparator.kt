package com.dorlarex.reader.ui

import android.graphics.Rect

/** Orders cover boxes top to bottom. */
internal class CoverRowsComparator : Comparator<Rect> {
    /**
     * Left edges are ignored, so equal tops compare as equal.
     */
    override fun compare(a: Rect, b: Rect) = compareValues(a.top, b.top)
}
