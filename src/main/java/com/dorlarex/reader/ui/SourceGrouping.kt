package com.dorlarex.reader.ui

/** Groups shelf items by their source. */
internal class SourceGrouping(private val items: Iterable<ShelfItem>) : Grouping<ShelfItem, Source> {
    override fun sourceIterator() = items.iterator()
    /**
     * Items whose source values are equal share one group.
     */
    override fun keyOf(element: ShelfItem) = element.source
}
