/*
 * Checks ReadingTime's arithmetic for time left, percent read and the shelf's summary line.
 */
package com.dorlarex.reader.data

import org.junit.Assert.assertEquals
import org.junit.Test

class ReadingTimeTest {
    @Test fun timeLeftNeedsEnoughSamplesAndReadsInHoursAndMinutes() {
        // Four samples give null, and so does a zero pace. With five samples, 3600 × .25 is 900,
        // and a negative fraction gives 0.
        assertEquals(listOf(null, null, 900f, 0f), listOf(ReadingTime.secondsLeft(3600f, 4, .25f), ReadingTime.secondsLeft(0f, 9, .25f),
            ReadingTime.secondsLeft(3600f, 5, .25f), ReadingTime.secondsLeft(3600f, 5, -1f)))
        // 119 seconds shows as "1 min", so whole minutes are cut down. 3750 seconds is 1 h and 2
        // min.
        assertEquals(listOf("<1 min left", "1 min left", "1 h 2 min left"), listOf(59f, 119f, 3750f).map(ReadingTime::left))
    }

    @Test fun percentAndFractionPreferPagesOverProgress() {
        // With several pages, the place is page over last page: 5 of 0..10 is 50%. A single page
        // falls back to progress, .4 → 40.
        assertEquals(listOf(0, 50, 100, 40), listOf(ReadingTime.percent(0, 11, .9f), ReadingTime.percent(5, 11, 0f),
            ReadingTime.percent(10, 11, 0f), ReadingTime.percent(0, 1, .4f)))
        // Page 1 of 4 leaves .75. With no pages, progress .5 leaves .5.
        assertEquals(listOf(.75f, .5f), listOf(ReadingTime.fractionLeft(1, 4, .9f), ReadingTime.fractionLeft(0, 0, .5f)))
        assertEquals(listOf("EPUB  ·  41% completed  ·  39 min left", "PDF  ·  100% completed", "PDF  ·  3% completed"),
            listOf(ReadingTime.shelfLine("epub", 41, 2340f), ReadingTime.shelfLine("pdf", 100, 60f), ReadingTime.shelfLine("pdf", 3, null)))
    }
}
