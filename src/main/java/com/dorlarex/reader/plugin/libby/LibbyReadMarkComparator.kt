package com.dorlarex.reader.plugin.libby

/** Orders marked places by percent through the book. */
class LibbyReadMarkComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as LibbyReadActivity.Mark).percent, (b as LibbyReadActivity.Mark).percent)
}
