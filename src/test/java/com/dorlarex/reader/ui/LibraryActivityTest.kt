/*
 * Tests the shelf screen against a database seeded with two books: Moby Dick at a storage-document
 * address and Emma at a web address. Each test builds the shelf from the package's launch intent
 * and reads it back as the texts of its views. The tests cover the listing, the view and sort
 * choices saved in Prefs, the search and source filters, removal by long press, and the import of
 * picked files. The helpers match views by exact text, so a changed label on the screen breaks
 * these lookups.
 */
package com.dorlarex.reader.ui

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.dorlarex.reader.data.Db
import com.dorlarex.reader.data.Prefs
import com.dorlarex.reader.engine.Epubs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LibraryActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val db = Db.of(app)
    /**
     * The 1234 given here is the size that the removal test later finds remembered with this
     * address.
     */
    private val moby = db.addBook(MOBY, "", "Moby Dick", "Herman Melville", "epub", 1234)
    /**
     * An http address; the shelf labels this book "Web Catalog", while MOBY's content address
     * shows as "Local".
     */
    private val emma = db.addBook("https://books.example/emma.epub", "", "Emma", "Jane Austen", "epub", 99)

    /** The launcher as the manifest declares it: the package's launch intent. */
    private fun shelf(): LibraryActivity {
        // The !! throws here if the package declares no launch intent.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(LibraryActivity::class.java, launch).setup().get()
    }

    private fun texts(v: View) = views(v).filterIsInstance<TextView>().map { it.text.toString() }
    private fun tv(v: View, text: String) = views(v).filterIsInstance<TextView>().first { it.text.toString() == text }
    /** The shelf row that [text] stands in: the nearest view that takes taps. */
    private fun row(a: LibraryActivity, text: String) = tappable(tv(screen(a), text))
    private fun screen(a: LibraryActivity) = a.window.decorView

    @Test fun launcherShowsTheShelfFromDbAndOpensABook() {
        File(app.filesDir, "covers").mkdirs()
        // A 60 by 90 cover is written under Moby Dick's id, and the ImageView check below finds it
        // by that 60 pixel width.
        File(app.filesDir, "covers/$moby.jpg").outputStream().use {
            Bitmap.createBitmap(60, 90, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        val a = shelf()
        val t = texts(screen(a))
        assertTrue(t.containsAll(listOf("Moby Dick", "Herman Melville", "Local", "Emma", "Web Catalog", "UNREAD")))
        assertTrue(views(screen(a)).any { it is ImageView && it.drawable?.intrinsicWidth == 60 })
        row(a, "Emma").performClick()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(ReaderActivity::class.java.name, started.component!!.className)
        // The reader learns which book to open from the "book" long extra; -1 here means the extra
        // is absent.
        assertEquals(emma, started.getLongExtra("book", -1))
    }

    @Test fun viewSwitchesListGridCompactAndSortReorders() {
        val a = shelf()
        // Each label names the current view, and a tap moves on to the next: list to grid, grid to
        // compact, and compact back to list.
        tv(screen(a), "List").performClick()
        assertEquals("grid", Prefs(app).libraryView)
        // In the grid the source and format share one text, joined by two spaces, a middle dot and
        // two spaces.
        assertTrue("Web Catalog  ·  EPUB" in texts(screen(a)))
        tv(screen(a), "Grid").performClick()
        assertEquals("compact", Prefs(app).libraryView)
        assertTrue("Herman Melville  ·  Local  ·  EPUB" in texts(screen(a)))
        tv(screen(a), "Compact").performClick()
        assertEquals("list", Prefs(app).libraryView)

        // distinct keeps the first place of each title, so the order compares rows even if a title
        // shows in more than one view.
        fun order() = texts(screen(a)).filter { it == "Emma" || it == "Moby Dick" }.distinct()
        tv(screen(a), "Recent").performClick()
        // Item 1 of the sort dialog is the title sort that Prefs confirms; item 2 is checked only
        // by the order it gives, Moby Dick before Emma.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().listView).performItemClick(1)
        assertEquals("title", Prefs(app).librarySort)
        assertEquals(listOf("Emma", "Moby Dick"), order())
        tv(screen(a), "Title").performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().listView).performItemClick(2)
        assertEquals(listOf("Moby Dick", "Emma"), order())
    }

    @Test fun searchAndSourceNarrowTheShelf() {
        val a = shelf()
        val field = views(screen(a)).filterIsInstance<EditText>().single()
        // "melv" matches only the author Herman Melville, with a different case, so the search
        // looks at authors and ignores case.
        field.setText("melv")
        assertTrue("Moby Dick" in texts(screen(a)))
        assertFalse("Emma" in texts(screen(a)))
        // The search is cleared first so that only the source filter narrows the shelf below.
        field.setText("")
        tv(screen(a), "Web Catalog").performClick()
        assertEquals("web", Prefs(app).shelfSource)
        assertTrue("Emma" in texts(screen(a)))
        assertFalse("Moby Dick" in texts(screen(a)))
        // No Libby book is seeded, so the shelf shows that source's empty message.
        tv(screen(a), "Libby").performClick()
        assertTrue("No books from Libby." in texts(screen(a)))
    }

    @Test fun longPressRemovesABookAndMarksItGone() {
        val a = shelf()
        row(a, "Moby Dick").performLongClick()
        // The Remove button is in the dialog the long press opened, not on the shelf.
        tv(ShadowDialog.getLatestDialog().window!!.decorView, "Remove").performClick()
        assertFalse("Moby Dick" in texts(screen(a)))
        assertNull(db.book(moby))
        // The folder check passes over this address at this size from now on.
        assertTrue(Prefs(app).isRemoved(MOBY, 1234))
    }

    @Test fun addedFilesComeOnTheShelfOnceAndARefusalIsSaid() {
        val dir = File(app.cacheDir, "picked").apply { mkdirs() }
        val walden = Epubs.make(File(dir, "walden.epub"), "Walden", "Henry Thoreau", listOf("I" to listOf("Woods.")))
        val persuasion = Epubs.make(File(dir, "p.epub"), "Persuasion", "Jane Austen", listOf("I" to listOf("Bath.")))
        // The third file holds only a few bytes and is not an EPUB, so the import refuses it. The
        // refusal appears in an alert whose message starts with the file's name.
        val picture = File(dir, "pic.png").apply { writeBytes(byteArrayOf(-119, 80, 78, 71)) }
        val a = shelf()
        // Goes through the real Add files button and checks that it asks for an open-document pick
        // that allows several files. It then hands [data] back as the picker's answer.
        fun pick(data: Intent) {
            tv(screen(a), "Add files").performClick()
            val asked = shadowOf(a).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.action)
            assertTrue(asked.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
            shadowOf(a).receiveResult(asked, Activity.RESULT_OK, data)
            // The import runs on its own thread and ends on the main one.
            until { !ShelfImports.running }
        }
        pick(Intent().apply {
            // Several picked files come as ClipData: the first through newRawUri, and the other
            // two added as items.
            clipData = ClipData.newRawUri("", Uri.fromFile(walden)).apply {
                addItem(ClipData.Item(Uri.fromFile(persuasion))); addItem(ClipData.Item(Uri.fromFile(picture)))
            }
        })
        assertTrue(texts(screen(a)).containsAll(listOf("Walden", "Henry Thoreau", "Persuasion", "Jane Austen")))
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.startsWith("pic.png: Not an EPUB"))
        // The same book picked again is not added twice; picked alone, it opens.
        pick(Intent().setData(Uri.fromFile(walden)))
        // Four books: the two seeded, plus Walden and Persuasion; the picture was refused and the
        // second Walden was not added.
        assertEquals(4, db.books().size)
        // A single pick of a book already on the shelf starts the reader on that book's id.
        assertEquals(db.bookByUri(Uri.fromFile(walden).toString())!!.id,
            shadowOf(app).nextStartedActivity.getLongExtra("book", -1))
    }

    private companion object {
        /**
         * A storage-document address, which the shelf lists as Local.
         */
        const val MOBY = "content://com.android.externalstorage.documents/document/primary%3ABooks%2Fmoby.epub"
    }
}
