/*
 * Imports a hand-written three-page PDF, opens it from the shelf and reads it. PdfStandIn shadows
 * the PDF renderer, and native graphics let the drawn pixels be read. The test checks the page
 * count, that a turn is saved in Db, and that the drawn bitmap has dark pixels. It also checks
 * that fitting to width splits pages into more screens while the status bar and the bookmarks keep
 * the document's page numbers. The helpers open the reader's menu with a tap in the page's middle
 * and pick an item by its label.
 */
package com.dorlarex.reader.ui

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.dorlarex.reader.data.Db
import com.dorlarex.reader.data.Importer
import com.dorlarex.reader.data.StatusItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import stubs.PdfStandIn

/** A PDF goes onto the shelf and is read page by page, under the stand-in for the PDF renderer. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [PdfStandIn::class, PdfStandIn.Page::class])
class PdfReadingTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Test fun aPdfIsAddedAndReadPageByPage() {
        // Three page objects, each with a 300 by 400 MediaBox, are joined by newlines. A Pages
        // object with Count 3 follows, between the header line and the end marker.
        val pages = (1..3).joinToString("\n") { "$it 0 obj << /Type /Page /MediaBox [0 0 300 400] >> endobj" }
        val f = tmp.newFile("slides.pdf").apply { writeText("%PDF-1.4\n$pages\n9 0 obj << /Type /Pages /Count 3 >> endobj\n%%EOF\n") }
        // The cast throws if the import gives any result other than Added.
        val id = (Importer(app, Db.of(app)).importFile(f) as Importer.Result.Added).id

        // Opened as a tap on its row of the shelf opens it.
        val shelf = Robolectric.buildActivity(LibraryActivity::class.java).setup().get()
        tappable(views(shelf.window.decorView).first { (it as? TextView)?.text == Db.of(app).book(id)!!.title }).performClick()
        val a = Robolectric.buildActivity(ReaderActivity::class.java, shadowOf(shelf).nextStartedActivity).setup().get()
        // The layout is set off the main thread, so the test waits for it before counting pages.
        until { a.pagination != null }
        assertEquals(3, a.pagination!!.count)
        a.go(1)
        assertEquals(1, a.page)

        // The page the stand-in drew is on the screen: its frame is ink on the paper.
        val bmp = views(a.window.decorView).filterIsInstance<PageView>().single().bitmap!!
        // getPixels copies the whole bitmap with a row stride equal to its width. Any pixel whose
        // red channel is under 100 counts as ink.
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        assert(px.any { android.graphics.Color.red(it) < 100 })
        // Going to index 1 is saved at once as the book's page.
        assertEquals(1, Db.of(app).book(id)!!.page)

        // Fitted to its width a page takes more than one screen, yet the numbers are the document's.
        val whole = a.pagination!!
        menu(a, "Page view")
        tappable(shown("Fit")).performClick()
        // The check is by identity, so it waits for the new layout that Fit builds even if it
        // would compare equal.
        until { a.pagination !== whole }
        assertTrue(a.pagination!!.count > 3)
        // The last screen of the fitted layout still reads "Page 3 of 3", and a bookmark there is
        // labelled "Page 3".
        a.go(a.pagination!!.count - 1)
        assertEquals("Page 3 of 3", pageView(a).statusTexts[StatusItem.PAGE])
        menu(a, "Bookmark this page")
        assertEquals("Page 3", Db.of(app).bookmarksOf(id).single().label)
    }

    private fun pageView(a: ReaderActivity) = views(a.window.decorView).filterIsInstance<PageView>().single()

    private fun menu(a: ReaderActivity, label: String) {
        val v = pageView(a)
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            // A down and an up at the view's centre make the tap that opens the menu dialog.
            v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, v.width / 2f, v.height / 2f, 0))
        looper.idle()
        val list = ShadowAlertDialog.getLatestAlertDialog().listView
        // The item is found by its label, so the order of the menu does not matter.
        shadowOf(list).performItemClick((0 until list.adapter.count).first { list.adapter.getItem(it).toString() == label })
        looper.idle()
    }

    private fun shown(text: String): View = views(ShadowDialog.getLatestDialog().window!!.decorView)
        .filterIsInstance<TextView>().first { it.text.toString() == text }
}
