/*
 * Tests Prefs against the raw "reader" shared preferences it writes to. It covers the
 * checked-folder list kept as JSON and the marks for removed and failed documents. It also covers
 * the one-time migration of old bottom-line keys into a status layout. Last are the per-book
 * furthest place and reading pace, which stay in memory until flush.
 */
package com.dorlarex.reader.data

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PrefsTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val raw = ctx.getSharedPreferences("reader", Context.MODE_PRIVATE)
    private val prefs = Prefs(ctx)

    @Test fun checkedFoldersKeepPickOrderAndOneEntryPerUri() {
        // Checking u1 again replaces its name but keeps its first place in the list.
        prefs.checkFolder("u1", "One"); prefs.checkFolder("u2", "Two"); prefs.checkFolder("u1", "Uno")
        assertEquals(listOf(CheckedFolder("u1", "Uno"), CheckedFolder("u2", "Two")), prefs.checkedFolders)
        prefs.uncheckFolder("u1")
        assertEquals(listOf("u2"), prefs.checkedFolders.map { it.uri })
        // Entries that are not objects or have an empty uri are dropped, and the rest still load.
        raw.edit().putString("checkedFolders", """[{"uri":""},7,{"uri":"u3","name":"T"}]""").commit()
        assertEquals(listOf(CheckedFolder("u3", "T")), prefs.checkedFolders)
        // Unparsable JSON reads as an empty list.
        raw.edit().putString("checkedFolders", "not json").commit()
        assertEquals(emptyList<CheckedFolder>(), prefs.checkedFolders)
    }

    @Test fun removedMarksMatchAddressOrSizeAndPrintUntilTheDocIsBack() {
        prefs.docRemoved("content://d", 12, "abc")
        prefs.docRemoved("file:///f", 5, null)
        prefs.removedPrint(7, "xyz")
        prefs.docFailed("content://d")
        assertTrue(prefs.isRemoved("content://d", 12))
        // An address match also needs the same size: 12 matches, 13 does not.
        assertFalse(prefs.isRemoved("content://d", 13))
        assertFalse(prefs.isRemoved("file:///f", 5))   // only content: addresses are remembered
        // Prints match whether they came from docRemoved or from removedPrint.
        assertTrue(prefs.isRemovedPrint(12, "abc") && prefs.isRemovedPrint(7, "xyz"))
        assertFalse(prefs.isRemovedPrint(7, "abc"))
        assertTrue(prefs.removedSize(12))
        assertFalse(prefs.removedSize(1))   // "1:" is not a prefix of "12:abc"
        // docsBack clears the address in both the removed and failed sets, but the print mark
        // stays.
        prefs.docsBack(listOf("content://d"))
        assertEquals(emptySet<String>(), prefs.removedDocs + prefs.failedDocs)
        assertTrue(prefs.isRemovedPrint(12, "abc"))
    }

    @Test fun oldBottomLineSettingsMigrateOnceIntoAStatusLayout() {
        raw.edit().putBoolean("showClock", false).putBoolean("showChapter", true)
            .putString("bottomOrder", "clock,nope,page").putString("bottomOn", "page,clock,book,title").commit()
        val l = prefs.statusLayout
        assertEquals(listOf(StatusItem.TITLE), l.items(StatusZone.TOP_CENTER))
        assertEquals(listOf(StatusItem.CHAPTER), l.items(StatusZone.TOP_RIGHT))
        // Order comes from bottomOrder: clock, then page, with the unknown "nope" dropped. The
        // book time follows. Title and chapter go to the top zones instead.
        assertEquals(listOf(StatusItem.CLOCK, StatusItem.PAGE, StatusItem.BOOK_TIME),
            StatusZone.bar(false).flatMap { l.items(it) })
        // The migrated layout is written back under statusLayout, so the old keys need not be read
        // again.
        assertEquals(l.toJson(), raw.getString("statusLayout", null))
        // Later reads come from the saved layout, and a caller's edit does not reach the cache.
        repeat(2) { prefs.statusLayout.remove(StatusItem.TITLE) }
        // A fresh Prefs reading the saved JSON still equals l, so neither removal of TITLE was
        // saved.
        assertEquals(l, Prefs(ctx).statusLayout)
    }

    @Test fun furthestAndPaceStayInMemoryUntilFlush() {
        // A book with nothing stored gives -1, 0 and an empty anchor.
        assertEquals(Triple(-1, 0, ""), prefs.furthest(3))
        prefs.setFurthest(3, 40, 200, "ch2"); prefs.setPace(3, 3600f, 6)
        // A new Prefs instance already sees these values, even though the file has no keys yet.
        assertEquals(Triple(40, 200, "ch2"), Prefs(ctx).furthest(3))
        assertEquals(3600f to 6, Prefs(ctx).pace(3))
        assertFalse(raw.contains("far.3") || raw.contains("pace.3"))
        prefs.flush()
        assertEquals(listOf(40, 200, "ch2", 3600f, 6),
            listOf(raw.getInt("far.3", 0), raw.getInt("farn.3", 0), raw.getString("fara.3", null), raw.getFloat("pace.3", 0f), raw.getInt("pacen.3", 0)))
        assertEquals(Triple(40, 200, "ch2"), prefs.furthest(3))
    }
}
