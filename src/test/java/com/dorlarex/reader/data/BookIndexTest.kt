/*
 * Exercises BookIndex on a twelve-page story. parse turns a question into a kind and lowercase
 * content words. build gathers names with the pages they appear on. ask answers only from text up
 * to a given page.
 */
package com.dorlarex.reader.data

import com.dorlarex.reader.data.BookIndex.Kind
import org.junit.Assert.assertEquals
import org.junit.Test

class BookIndexTest {
    // Twelve pages (0-based): Elsa and Tomas meet on the third, Wren comes only on the tenth.
    private val book = BookIndex.build(listOf(
        "Rain fell on the harbour town all night long.",
        "Nobody slept well, and the boats knocked together in the dark.",
        "At dawn Elsa Brandt walked down to the quay. There she met Tomas Reed by the gate!",
        "Tomas showed Elsa the broken boats.",
        "Elsa asked   Tomas\nabout the storm.",
        "Later that week Tomas sailed out alone.",
        "Elsa waited for Tomas on the quay.",
        "They took the boat to St. Ives for repairs.",
        "The sea was calm again.",
        "A stranger called Wren came on the night train.",
        "Wren asked for Elsa at the inn.",
        "Tomas came home, and Elsa met him with Wren.",
    ))

    /**
     * Reduces mentions to page numbers, so expected lists compare by value.
     */
    private fun pages(ms: List<BookIndex.Mention>) = ms.map { it.page }

    @Test fun parseTellsTheKindAndKeepsTheContentWords() {
        assertEquals(Kind.WHO to listOf("elsa"), BookIndex.parse("Who is Elsa?"))
        // A curly apostrophe in "who’s" still reads as WHO.
        assertEquals(Kind.WHO to listOf("elsa"), BookIndex.parse("who’s Elsa"))
        assertEquals(Kind.WHAT to listOf("tomas", "reed"), BookIndex.parse("What happened to Tomas Reed?"))
        // "Where" is classed as WHAT, and the verb is kept in its base form, "sail".
        assertEquals(Kind.WHAT to listOf("tomas", "sail"), BookIndex.parse("Where did Tomas sail?"))
        // With no question word the kind is FIND, and every word but "the" is kept.
        assertEquals(Kind.FIND to listOf("broken", "boats"), BookIndex.parse("the broken boats"))
    }

    @Test fun buildFindsTheNamesThatRecurAndFoldsFirstNamesIntoFullOnes() {
        val names = book.entities.associate { it.name to pages(it.mentions) }
        // Bare "Elsa" and "Tomas" on later pages count toward the full names first seen on page 2.
        // "St. Ives" is listed without its period.
        assertEquals(mapOf("Elsa Brandt" to listOf(2, 3, 4, 6, 10, 11), "Tomas Reed" to listOf(2, 3, 4, 5, 6, 11),
            "Wren" to listOf(9, 10, 11), "St Ives" to listOf(7)), names)
        assertEquals(setOf("Elsa"), book.entities.first { it.name == "Elsa Brandt" }.aliases)
    }

    @Test fun answersTellOneSentenceAtATimeWithItsSpacesEvened() {
        // Asked at page 4, the intro is only the sentence where Elsa first appears, not the rest
        // of that page.
        val who = book.ask("Who is Elsa?", 4)
        assertEquals("At dawn Elsa Brandt walked down to the quay.", who.intro!!.text)
        // The three spaces and the newline on page 4 are evened to single spaces.
        assertEquals("Elsa asked Tomas about the storm.", who.mentions.last().text)
    }

    @Test fun otherWordsAreSearchedInTheSentencesReached() {
        val early = book.ask("repairs", 4)
        assertEquals(Kind.FIND, early.kind)
        // "repairs" first appears on page 7, so at page 4 nothing is returned and ahead is 1.
        assertEquals(emptyList<Int>() to 1, pages(early.mentions) to early.ahead)
        assertEquals("They took the boat to St Ives for repairs.", book.ask("repairs", 7).mentions.single().text)
    }
}
