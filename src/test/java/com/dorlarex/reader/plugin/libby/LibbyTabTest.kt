/*
 * Drives LibbyActivity's tab and LibraryActivity's shelf under Robolectric against LibbyWorld's
 * river and hill libraries. The tests set each library's titles directly, along with lent, which
 * maps a card id to a due time, and line, the queue of card ids holding a title. tab builds a
 * fresh LibbyActivity, and search types a query and sends the search editor action. The checks
 * cover loans and holds after the shelf is read again, Libby items on the shelf, search across two
 * cards with paging, borrowing, holds, renewal with a refusal pause, returns, and an EPUB download
 * onto the shelf.
 */
package com.dorlarex.reader.plugin.libby

import android.content.DialogInterface
import android.view.inputmethod.EditorInfo
import com.dorlarex.reader.data.Db
import com.dorlarex.reader.plugin.libby.LibbyWorld.Companion.edits
import com.dorlarex.reader.plugin.libby.LibbyWorld.Companion.tap
import com.dorlarex.reader.plugin.libby.LibbyWorld.Companion.texts
import com.dorlarex.reader.ui.LibraryActivity
import com.dorlarex.reader.ui.ReaderActivity
import com.dorlarex.reader.ui.until
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.LibbyStub.Companion.DAY_MS

/** The Libby tab in LibbyActivity, and Libby on the shelf, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class LibbyTabTest {
    private val w = LibbyWorld()

    @After fun stop() = w.stop()

    private fun tab() = Robolectric.buildActivity(LibbyActivity::class.java).setup().get()

    /**
     * Sends IME_ACTION_SEARCH from the single text field, as the keyboard's search key would.
     */
    private fun search(a: LibbyActivity, q: String) =
        a.edits().single().apply { setText(q) }.onEditorAction(EditorInfo.IME_ACTION_SEARCH)

    @Test fun theTabShowsLoansAndHoldsReadAgainOnOpening() {
        val card = w.signIn(w.river, "1111").card!!
        // Due 14 days from now, the loan shows as Due in 14 days.
        w.river.title("t1", "The Quiet Harbour", "Ann Lee").lent[card.id] = w.clock + 14 * DAY_MS
        // t2 is lent to someone else with no end, and this card is in line for it, so it shows as
        // next in line.
        w.river.title("t2", "Tides", "Ann Lee").apply { lent["someone"] = Long.MAX_VALUE; line += card.id }
        // Without a shelf read lately, the tab reads it on opening.
        w.store.dropShelf()
        val a = tab()
        until { "Tides" in a.texts() }
        assertTrue(listOf("The Quiet Harbour", "Due in 14 days", "Next in line  \u00b7  about 14 days").all { it in a.texts() })
    }

    @Test fun theShelfShowsLoansAndHoldsWithLibbyOn() {
        val card = w.signIn(w.river, "1111").card!!
        w.river.title("t1", "The Quiet Harbour", "Ann Lee").lent[card.id] = w.clock + DAY_MS
        w.river.title("t2", "Tides", "Ann Lee").apply { lent["someone"] = Long.MAX_VALUE; line += card.id }
        // sync stores loans and holds, so the shelf can show them without the tab being opened.
        w.api.sync()
        // A local book sits beside the Libby items so the Libby filter can be seen to leave it
        // out.
        Db.of(w.app).addBook("file:///moby.epub", "", "Moby Dick", "Herman Melville", "epub", 1)
        w.store.enabled = true
        val shelf = Robolectric.buildActivity(LibraryActivity::class.java).setup().get()
        assertTrue(listOf("Moby Dick", "The Quiet Harbour", "Tides").all { it in shelf.texts() })
        shelf.tap("Libby")
        // distinct drops repeated texts, so only order and membership are compared.
        assertEquals(listOf("The Quiet Harbour", "Tides"), shelf.texts().filter { it in setOf("Moby Dick", "The Quiet Harbour", "Tides") }.distinct())
        shelf.tap("Tides")
        // Tapping a Libby hold on the shelf opens LibbyActivity.
        assertEquals(LibbyActivity::class.java.name, shadowOf(w.app).nextStartedActivity.component!!.className)
    }

    @Test fun aSearchAcrossTwoCardsPicksTheSoonerCardAndPagesToTheEnd() {
        // t1 is lent out at river but free at hill, so the result names Hill County Library as
        // available now.
        w.river.title("t1", "The Quiet Harbour", "Ann Lee").lent["someone"] = Long.MAX_VALUE
        w.hill.title("t1", "The Quiet Harbour", "Ann Lee")
        // Thirty more matches: the first page shows 23, and Show more loads the other 7.
        repeat(30) { w.river.title("h$it", "Harbour Lights $it", "Bo Pym") }
        w.signIn(w.river, "1111")
        w.signIn(w.hill, "2222")
        val a = tab()
        search(a, "harbour")
        until { "RESULTS FOR \"HARBOUR\"" in a.texts() }
        assertTrue("Available now  \u00b7  Hill County Library" in a.texts())
        assertEquals(23, a.texts().count { it.startsWith("Harbour Lights") })
        a.tap("Show more")
        until { "Show more" !in a.texts() }
        assertEquals(30, a.texts().count { it.startsWith("Harbour Lights") })
    }

    @Test fun borrowsHoldsCancelsRenewsNotTwiceAfterANoAndReturns() {
        w.river.title("t1", "The Quiet Harbour", "Ann Lee")
        w.river.title("t2", "Harbour Tides", "Ann Lee").lent["someone"] = Long.MAX_VALUE
        w.signIn(w.river, "1111")
        val a = tab()
        search(a, "harbour")
        until { "Harbour Tides" in a.texts() }
        a.tap("Harbour Tides")
        a.tap("Place a hold")
        until { "Cancel hold" in a.texts() }
        assertTrue("Hold placed, next in line" in a.texts())
        a.tap("Cancel hold")
        until { "Place a hold" in a.texts() }
        // again goes back to the results, reopens The Quiet Harbour and waits for the wanted
        // button.
        fun again(wanted: String) { a.onBackPressed(); a.tap("The Quiet Harbour"); until { wanted in a.texts() } }
        again("Borrow")
        a.tap("Borrow")
        // Borrow first asks for confirmation in an alert dialog.
        until { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until { "Return" in a.texts() }
        assertTrue("Due in 14 days" in a.texts())
        // In its last days someone waits for it: the library says no, and it is not asked again for a while.
        w.clock += 12 * DAY_MS
        val t1 = w.river.titles.getValue("t1").apply { line += "someone" }
        again("Renew")
        a.tap("Renew")
        until { "Libby said no: title not renewable." in a.texts() }
        // After the refusal Renew is hidden until REFUSAL_MS has passed.
        assertFalse("Renew" in a.texts())
        t1.line.clear()
        // With the queue cleared and the clock past REFUSAL_MS, Renew comes back and succeeds.
        w.clock += LibbyPlugin.REFUSAL_MS
        again("Renew")
        a.tap("Renew")
        until { a.texts().any { it.startsWith("Renewed, due") } }
        a.tap("Return")
        until { "Returned" in a.texts() }
        // Returning removes the loan from the stored shelf.
        assertTrue(w.store.shelf().loans.isEmpty())
    }

    @Test fun aLoansEpubDownloadsOntoTheShelfOnceAndOpens() {
        w.river.title("t1", "The Quiet Harbour", "Ann Lee")
        val card = w.signIn(w.river, "1111").card!!
        w.api.borrow(card, w.api.title(card, "t1"), false, null)
        w.api.sync()
        w.store.enabled = true
        val a = tab()
        a.tap("The Quiet Harbour")
        // Download EPUB saves the loan's book, and Read appears once it is done.
        a.tap("Download EPUB")
        until { "Read" in a.texts() }
        a.tap("Read")
        val opened = shadowOf(w.app).nextStartedActivity
        assertEquals(ReaderActivity::class.java.name, opened.component!!.className)
        val db = Db.of(w.app)
        // The started ReaderActivity gets the new book's id in its book extra.
        assertEquals("The Quiet Harbour", db.book(opened.getLongExtra("book", -1))!!.title)
        // The book is recorded under the libby plugin with the loan's expiry time.
        assertEquals(listOf(w.store.shelf().loans.single().expires), db.pluginBooks("libby").map { it.second })
        val shelf = Robolectric.buildActivity(LibraryActivity::class.java).setup().get()
        // The shelf shows exactly one Libby line, so the downloaded loan is not listed twice.
        assertEquals(1, shelf.texts().count { it.startsWith("Libby  \u00b7  ") })
    }
}
