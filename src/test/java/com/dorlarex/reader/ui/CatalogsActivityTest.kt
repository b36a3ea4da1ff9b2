package com.dorlarex.reader.ui

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.dorlarex.reader.data.Db
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import com.dorlarex.reader.engine.Epubs
import stubs.OpdsCatalog

@RunWith(RobolectricTestRunner::class)
class CatalogsActivityTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test fun aCatalogIsAddedFromTheShelfBrowsedSearchedAndABookTakenOntoIt() {
        val dir = File(ctx.cacheDir, "catalog").apply { mkdirs() }
        for ((title, author) in listOf("Emma" to "Jane Austen", "Dracula" to "Bram Stoker", "Persuasion" to "Jane Austen"))
            Epubs.make(File(dir, "$title.epub"), title, author, listOf("I" to listOf("Once.")))
        val catalog = OpdsCatalog.start(dir, "reader", "secret")
        val shelf = Robolectric.buildActivity(LibraryActivity::class.java).setup().get()
        tap(shelf, "Web catalogs")
        // The catalog screen is built from the intent the shelf started, so it opens as the
        // shelf's button launches it.
        val act = Robolectric.buildActivity(CatalogsActivity::class.java, shadowOf(shelf).nextStartedActivity).setup().get()

        tap(act, "Add a catalog")
        // The values fill the dialog's edit fields in order: name, address, username and a wrong
        // password, so the first open fails on credentials.
        fill("Books", catalog.url, "reader", "guess")
        tap(act, "Books")
        waitFor(act, "Could not open it: the catalog wants a username and password.")
        act.onBackPressed()
        row(act, "Books").performLongClick()
        // Null keeps the name, address and username saved the first time, so only the password is
        // replaced.
        fill(null, null, null, "secret")
        tap(act, "Books")
        waitFor(act, "Jane Austen")

        // At this point the only edit field on the screen is the search box, and the search is
        // started through the keyboard's search action.
        edits(act.window.decorView).single().apply { setText("emma"); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        waitFor(act, "Emma")
        act.onBackPressed()
        tap(act, "All books")
        waitFor(act, "More")
        tap(act, "More")
        waitFor(act, "Persuasion")
        tap(act, "Persuasion")
        // The test clicks the first item of the dialog that the book's tap opened; the toast and
        // the Db check below show that this puts the book on the shelf.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        until { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("\u201cPersuasion\u201d is on the shelf", ShadowToast.getTextOfLatestToast())
        val db = Db.of(ctx)
        // The shelf now holds only this book, and it counts as coming from the web.
        assertEquals(Source.WEB, ShelfList.sourceOf(db.books().single(), emptySet()))

        // Two presses of back return to the list of catalogs, where the Books row is long-pressed
        // again.
        act.onBackPressed(); act.onBackPressed()
        row(act, "Books").performLongClick()
        // The long press's dialog holds the delete action under its neutral button; the looper is
        // idled so both the Db and the screen are checked after it has run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(db.catalogs().isEmpty() && find(act, "Books") == null)
        catalog.stop()
    }

    /** Sets the open catalog dialog's fields (null leaves one as it is) and saves. */
    private fun fill(vararg values: String?) {
        // The dialog on top is the one the last tap or long press opened. zip stops at the shorter
        // of its fields and the values, so any fields left over keep their text.
        val d = ShadowAlertDialog.getLatestAlertDialog()
        edits(d.window!!.decorView).zip(values).forEach { (e, v) -> v?.let { e.setText(it) } }
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun edits(v: View) = views(v).filterIsInstance<EditText>()

    private fun find(act: Activity, text: String): View? =
        views(act.window.decorView).firstOrNull { it is TextView && it !is EditText && it.text.toString() == text }

    /** The row that holds [text]. */
    private fun row(act: Activity, text: String) = tappable(find(act, text)!!)

    /**
     * Idling the main looper runs the click's posted work before the caller looks at the screen.
     */
    private fun tap(act: Activity, text: String) {
        row(act, text).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun waitFor(act: Activity, text: String) = until { find(act, text) != null }
}
