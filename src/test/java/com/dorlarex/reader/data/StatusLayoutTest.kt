/*
 * Tests StatusLayout. It covers parsing and round-tripping through JSON, moving items between
 * zones, snapping sizes to a fixed ladder, and the texts built from StatusFacts.
 */
package com.dorlarex.reader.data

import com.dorlarex.reader.data.StatusItem.*
import com.dorlarex.reader.data.StatusZone.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class StatusLayoutTest {
    @Test fun parseSkipsWhatItCannotPlaceAndRoundTrips() {
        // Null, blank and broken JSON, and an object without zones, all parse to null.
        for (bad in listOf(null, " ", "{", """{"v":1}""")) assertNull(StatusLayout.parse(bad))
        val l = StatusLayout.parse("""{"zones":{"topLeft":["clock","nope","page"],"bottomRight":["clock","battery"]},
            "styles":{"page":{"tone":"ink","size":30},"battery":{"tone":"pink"}},"off":["bottom"]}""")!!
        assertEquals(listOf(CLOCK, PAGE), l.items(TOP_LEFT))
        // A duplicate clock is ignored, and the one kept stays where it first appeared.
        assertEquals(listOf(BATTERY), l.items(BOTTOM_RIGHT))   // clock stays where it first appeared
        // The size 30 snaps to 28 on the ladder.
        assertEquals(StatusLayout.Style(StatusTone.INK, 28), l.style(PAGE))
        assertFalse(l.toJson().contains("battery\":{"))   // a default style is not kept
        // The bottom bar is off, so battery, placed only there, is not shown.
        assertFalse(l.on(false) || l.shows(BATTERY))
        assertEquals(l, StatusLayout.parse(l.toJson()))
    }

    @Test fun moveKeepsEachItemInOneZone() {
        // Index 1 puts TITLE between PAGE and CLOCK.
        val l = StatusLayout.empty().move(PAGE, TOP_LEFT).move(CLOCK, TOP_LEFT).move(TITLE, TOP_LEFT, 1)
        assertEquals(listOf(PAGE, TITLE, CLOCK), l.items(TOP_LEFT))
        // move changes l in place, so the discarded result still counts. Index 9 lies past the end
        // and appends.
        l.move(PAGE, TOP_LEFT, 9).move(TITLE, BOTTOM_LEFT)
        assertEquals(listOf(CLOCK, PAGE), l.items(TOP_LEFT))
        assertEquals(BOTTOM_LEFT, l.zoneOf(TITLE))
        // Unplaced items are listed in the enum's order.
        assertEquals(listOf(BATTERY, CHAPTER, PERCENT, CHAPTER_TIME, BOOK_TIME), l.hidden)
        assertTrue(l.remove(CLOCK).remove(PAGE).isEmpty(true))
    }

    @Test fun sizesSnapToTheLadderAndStepWithinIt() {
        val l = StatusLayout.default()
        assertEquals(StatusLayout.DEFAULT_SIZE, l.maxSize(false))
        assertTrue(l.step(PAGE, 1))
        // From the default 28, one step up reaches 32.
        assertEquals(32, l.size(PAGE))
        l.setSize(PAGE, 100)
        // 100 snaps to the ladder's top, 46, so there is no step up.
        assertFalse(l.step(PAGE, 1))
        assertEquals(46, l.maxSize(false))
        l.setSize(CLOCK, 23)
        // 23 snaps down to 22, the lowest rung, so stepping down fails.
        assertFalse(l.step(CLOCK, -1))
        // With both bars off, the bottom's largest size is 0.
        assertEquals(0, l.setOn(false, false).maxSize(false))
        l.setSize(PAGE, 28)
        // Putting PAGE back to 28 restores the default, apart from the clock's size and the bars'
        // on state.
        assertEquals(StatusLayout.default().setSize(CLOCK, 22).setOn(false, false), l)
    }

    @Test fun textsBlankWhatIsUnknownAndDropAChapterNamedLikeTheBook() {
        val f = StatusFacts(title = " Emma ", chapter = "emma", page = 0, pages = 9, percent = -1,
            chapterLeft = "5 min left", bookLeft = "Learning your pace")
        val shown = StatusLayout.default().texts(f)
        // The title is trimmed and upper-cased. A chapter equal to it apart from case is blanked.
        // Page 0 and percent -1 count as unknown.
        assertEquals(listOf("EMMA", "", "", ""), listOf(shown[TITLE], shown[CHAPTER], shown[PAGE], shown[PERCENT]))
        assertEquals(listOf("5 min left in chapter", "Learning your pace"), listOf(shown[CHAPTER_TIME], shown[BOOK_TIME]))
        val noTitle = StatusLayout.default().remove(TITLE).texts(f.copy(page = 2, percent = 0))
        // With TITLE gone, the chapter shows again, and 0% counts as known.
        assertEquals(listOf("emma", "Page 2 of 9", "0% completed"), listOf(noTitle[CHAPTER], noTitle[PAGE], noTitle[PERCENT]))
        assertEquals(listOf("", "77% charging"), listOf(StatusLayout.batteryText(5, 0, false), StatusLayout.batteryText(7, 9, true)))
    }
}
