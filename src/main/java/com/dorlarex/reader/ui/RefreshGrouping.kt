package com.dorlarex.reader.ui

import kotlin.collections.Grouping

/** Groups shelf items by their source. */
internal class RefreshGrouping(private val items: Iterable<ShelfItem>) : Grouping<ShelfItem, Any?> {
    override fun sourceIterator() = items.iterator()
    /**
     * Items whose source values are equal share one group, and null is a key.
     */
    override fun keyOf(element: ShelfItem) = element.source
}
