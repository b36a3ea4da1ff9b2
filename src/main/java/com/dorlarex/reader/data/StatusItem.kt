package com.dorlarex.reader.data

/** A thing the status bar can show. */
enum class StatusItem(val key: String, val label: String) {
    /**
     * Keys, not enum names, are what `of` matches; changing a key makes lookups with the old key
     * return null.
     */
    CLOCK("clock", "Clock"),
    BATTERY("battery", "Battery"),
    TITLE("title", "Book title"),
    CHAPTER("chapter", "Chapter"),
    PAGE("page", "Page"),
    PERCENT("percent", "% completed"),
    CHAPTER_TIME("chapterTime", "Time left in chapter"),
    BOOK_TIME("bookTime", "Time left in book");

    companion object {
        /** Returns null for unknown keys. */
        fun of(key: String): StatusItem? = entries.firstOrNull { it.key == key }
    }
}
