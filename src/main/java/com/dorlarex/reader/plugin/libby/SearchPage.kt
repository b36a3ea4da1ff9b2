package com.dorlarex.reader.plugin.libby

/**
 * A page of search results with its pagination metadata. A page with no items also has no more pages.
 */
data class SearchPage(
    val hits: List<Hit>,
    val total: Int,
    val page: Int,
    val perPage: Int,
    /** Libby's own "is there another page" signal, when the search response includes it. */
    val next: Boolean? = null,
    /** The filters that produced these hits. */
    val filters: SearchFilters = SearchFilters(),
) {
    /** Whether another page is available — prefer Libby's body flag, falling back to the count math. */
    val hasMore: Boolean get() = hits.isNotEmpty() && (next ?: (page * perPage < total))
}
