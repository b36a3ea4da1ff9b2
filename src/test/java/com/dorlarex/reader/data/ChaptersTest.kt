/*
 * Checks that Chapters orders the chapter starts, drops negative ones and evens whitespace in
 * titles. It also checks that displayName adds "Chapter" only to bare numerals.
 */
package com.dorlarex.reader.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ChaptersTest {
    @Test fun titlesAndEndsFollowTheStarts() {
        val c = Chapters.of(listOf("Two" to 10, "  " to 25, "One\n  Begins" to 2, "Lost" to -1))
        assertEquals(listOf("", "One Begins", "Two", "Two"), listOf(0, 2, 24, 30).map(c::titleAt))
        // The blank title at 25 still ends chapter "Two", yet page 30 above shows "Two" as its
        // title.
        assertEquals(listOf(2, 10, 25, 40), listOf(0, 9, 12, 30).map { c.endOf(it, 40) })
        assertTrue(Chapters.of(listOf("x" to -1)).isEmpty)
    }

    @Test fun bareNumbersReadAsChapters() {
        assertEquals(listOf("Chapter 12", "Chapter XIV", "Chapter IV", "Ivy", "M", "12 Angry Men"),
            listOf("12.", " XIV ", "IV.", "Ivy", "M", "12 Angry Men").map(Chapters::displayName))
    }
}
