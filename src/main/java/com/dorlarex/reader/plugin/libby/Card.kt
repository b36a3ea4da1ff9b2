package com.dorlarex.reader.plugin.libby

/**
 * A registered library card. [lendingPeriods] maps a media kind to its
 * borrow period.
 */
data class Card(
    val id: String,
    val libraryKey: String,
    val libraryName: String,
    val cardName: String,
    val loanLimit: Int,
    val holdLimit: Int,
    val loanCount: Int?,
    val holdCount: Int?,
    val lendingPeriods: Map<String, Period>,
    val canPlaceHolds: Boolean = true,
    val websiteId: String = "",
    val ilsName: String = "",
    val username: String = "",
) {
    /** Library name, else card name, else library key. */
    val name: String get() = libraryName.ifBlank { cardName.ifBlank { libraryKey } }

    /** Borrow period for a media kind, falling back to the book default. */
    fun period(kind: String): Period? = lendingPeriods[kind] ?: lendingPeriods["book"]
}
