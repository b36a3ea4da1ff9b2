package com.dorlarex.reader.plugin.libby

/** Orders marked places by percent through the book. */
class LibbyReadMarkComparator : Comparator<LibbyReadActivity.Mark> {
    override fun compare(a: LibbyReadActivity.Mark, b: LibbyReadActivity.Mark): Int =
        compareValues(a.percent, b.percent)
}
