package com.dorlarex.reader.plugin.libby

/**
 * Libby's search filters: an availability toggle and a sort, which is one of *relevance* (default), *newly added*
 * or *most popular*.
 */
data class SearchFilters(
    /** Only titles with a copy available right now. */
    val availableOnly: Boolean = false,
    /** `relevance` (default), `newlyadded`, or `mostpopular`. */
    val sort: String = RELEVANCE,
) {
    /** Cycle to the next sort, returning to relevance after *most popular*. An unknown sort moves to the second one. */
    fun nextSort(): SearchFilters =
        copy(sort = SORTS[(SORTS.indexOf(sort).coerceAtLeast(0) + 1) % SORTS.size])

    companion object {
        const val RELEVANCE = "relevance"
        // Order drives nextSort: index 0 is the default, and "mostpopular" (2) wraps to (2 + 1) %
        // 3 = 0, relevance; an unknown sort coerces -1 to 0, landing on "newlyadded".
        val SORTS = listOf(RELEVANCE, "newlyadded", "mostpopular")
    }
}
