package com.dorlarex.reader.data

/** Snapshot of everything the status bar can show. */
data class StatusFacts(
    val clock: String = "",
    val battery: String = "",
    val title: String = "",
    val chapter: String = "",
    val page: Int = 0,
    val pages: Int = 0,
    /** Whole-book percent; -1 while unknown. */
    val percent: Int = -1,
    val chapterLeft: String = "",
    val bookLeft: String = "",
)
