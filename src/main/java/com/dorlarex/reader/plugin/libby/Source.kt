package com.dorlarex.reader.plugin.libby

/**
 * Paging state of a search for a single card.
 */
data class Source(
    val cardId: String,
    val page: SearchPage?,
    val failed: String? = null
) {
    /**
     * A failed search never pages further, even if its page reports more.
     */
    val hasMore: Boolean get() = failed == null && page?.hasMore == true
}
