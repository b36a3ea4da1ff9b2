/*
 * Checks the Pages arithmetic between reader screens and fixed reference pages, in both
 * directions.
 */
package com.dorlarex.reader.data

import org.junit.Assert.assertEquals
import org.junit.Test

class PagesTest {
    @Test fun referencePagesRoundAndMapBothWays() {
        // total never goes below 1, and the step from 1 to 2 falls between 2399 and 2400.
        assertEquals(listOf(1, 2, 1), listOf(Pages.total(0), Pages.total(2400), Pages.total(2399)))
        assertEquals(listOf(1, 2, 3, 1), listOf(Pages.at(0, 11, 3), Pages.at(5, 11, 3), Pages.at(10, 11, 3), Pages.at(4, 1, 3)))
        assertEquals(listOf(5, 10, 0, 0), listOf(Pages.screenFor(2, 3, 11), Pages.screenFor(99, 3, 11), Pages.screenFor(0, 3, 11), Pages.screenFor(4, 1, 11)))
        assertEquals(listOf(5, 2), listOf(Pages.shown(4, 11, 0), Pages.shown(4, 11, 3)))
    }

    @Test fun rescaleKeepsThePlaceWhenTheScreenCountChanges() {
        // 10 of 20 becomes 20 of 40. The last screen of 40 maps to 19, the last of 20. A zero or
        // unchanged count leaves the screen as it is.
        assertEquals(listOf(20, 19, 7, 7), listOf(Pages.rescale(10, 20, 40), Pages.rescale(39, 40, 20), Pages.rescale(7, 0, 40), Pages.rescale(7, 40, 40)))
        // Multiplying these counts directly would overflow Int, yet the result stays exact.
        assertEquals(1_000_000, Pages.rescale(1_000_000, 2_000_000, 2_000_000 + 1))
    }
}
