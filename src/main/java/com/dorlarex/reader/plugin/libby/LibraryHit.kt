package com.dorlarex.reader.plugin.libby

/**
 * One library found by a search, with its website id and key.
 */
data class LibraryHit(
    val websiteId: String,
    val name: String,
    val key: String,
    /** Where the library is, to tell apart rows with the same name. */
    val place: String
)
