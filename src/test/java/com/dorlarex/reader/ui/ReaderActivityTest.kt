/*
 * Exercises the reader screen on a generated four-chapter EPUB, opened the way a tap on its shelf
 * row opens it. Layout runs off the main thread, so open and laidOut wait until a new Pagination
 * object replaces the one seen before. Input reaches the page as real touch events and key calls,
 * with the main looper idled after each touch so posted work finishes. menu taps the middle of the
 * page and choose picks a list item by its label. The tests cover turning, reopening at the saved
 * place, contents, bookmarks, highlights with notes, text size, reading pace and finishing.
 */
package com.dorlarex.reader.ui

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import com.dorlarex.reader.data.Db
import com.dorlarex.reader.data.Pages
import com.dorlarex.reader.data.Prefs
import com.dorlarex.reader.data.StatusItem
import com.dorlarex.reader.engine.Epubs
import com.dorlarex.reader.engine.Pagination
import com.dorlarex.reader.epd.UpdateQuality
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReaderActivityTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private val db = Db.of(app)
    private val looper get() = shadowOf(Looper.getMainLooper())

    /** A book of four chapters, a few pages each, on the shelf as the Importer leaves one. */
    private val id by lazy {
        val para = "The river ran on past the mill, and the miller counted the sacks again before the light went. "
        val f = Epubs.make(tmp.newFile("river.epub"), "River", "A. Writer",
            listOf("The Spring", "The Mill", "The Flood", "The Sea").map { it to List(10) { para.repeat(2) } })
        db.addBook(Uri.fromFile(f).toString(), f.path, "River", "A. Writer", "epub", f.length())
    }

    /** The reader as a tap on the book's row of the shelf starts it, with its first layout done. */
    private fun open(): ActivityController<ReaderActivity> {
        // Reading id puts the lazy book into Db before the shelf loads its rows.
        id
        val shelf = Robolectric.buildActivity(LibraryActivity::class.java).setup().get()
        tappable(views(shelf.window.decorView).first { (it as? TextView)?.text == "River" }).performClick()
        val c = Robolectric.buildActivity(ReaderActivity::class.java, shadowOf(shelf).nextStartedActivity).setup().windowFocusChanged(true)
        laidOut(c.get(), null)
        return c
    }

    /** Waits for the layout running off the main thread to replace [before]. */
    private fun laidOut(a: ReaderActivity, before: Pagination?): Pagination {
        // The check is by identity, so a new layout counts even if it looks the same as the old
        // one.
        until { a.pagination != null && a.pagination !== before }
        return a.pagination!!
    }

    private fun pageView(a: ReaderActivity) = views(a.window.decorView).filterIsInstance<PageView>().single()

    private fun touch(v: View, action: Int, x: Float, y: Float) =
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0)).also { looper.idle() }

    /**
     * [across] is a fraction of the width, taken at half height. The tests turn forward at 0.9 and
     * back at 0.1, and open the menu at 0.5.
     */
    private fun tap(a: ReaderActivity, across: Float) = pageView(a).let { v ->
        touch(v, MotionEvent.ACTION_DOWN, v.width * across, v.height / 2f)
        touch(v, MotionEvent.ACTION_UP, v.width * across, v.height / 2f)
    }

    private fun key(a: ReaderActivity, code: Int) {
        // Both a down and an up are sent, as a real key press gives them.
        a.onKeyDown(code, KeyEvent(KeyEvent.ACTION_DOWN, code)); a.onKeyUp(code, KeyEvent(KeyEvent.ACTION_UP, code))
    }

    /** Chooses [label] in the list dialog on top. */
    private fun choose(label: String) {
        val list = ShadowAlertDialog.getLatestAlertDialog().listView
        val at = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == label }
        shadowOf(list).performItemClick(at)
        looper.idle()
    }

    private fun menu(a: ReaderActivity, label: String) { tap(a, .5f); choose(label) }

    /** The view in the dialog on top that shows [text]. */
    private fun shown(text: String): View = views(ShadowDialog.getLatestDialog().window!!.decorView)
        .filterIsInstance<TextView>().first { it.text.toString() == text }

    private fun texts(a: ReaderActivity) = pageView(a).statusTexts

    @Test fun opensFromTheShelfTurnsByTapAndKeyAndReopensThere() {
        // The keep-on time is set above zero, and the FLAG_KEEP_SCREEN_ON check below then finds
        // the flag on the window.
        Prefs(app).keepPageOnMinutes = 20
        val asked = ArrayList<UpdateQuality>()
        PanelClean.sink = { _, _, q -> asked += q }
        val c = open()
        val a = c.get()
        assertTrue(a.pagination!!.count > 6)
        assertTrue(pageView(a).bitmap != null)
        assertTrue(a.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        tap(a, .9f); tap(a, .9f)
        assertEquals(2, a.page)
        // Each of the two turns asks PanelClean for one TURN refresh, counted through the sink.
        assertEquals(2, asked.count { it == UpdateQuality.TURN })
        // The display daemon's nudge flips the speck, so one more frame is drawn.
        a.sendBroadcast(Intent(ReaderActivity.NUDGE)); looper.idle()
        assertEquals(.4f, a.nudgeView.alpha)
        tap(a, .1f)
        assertEquals(1, a.page)
        // From page 1, volume down turns to 2, down again to 3, and up back to 2.
        key(a, KeyEvent.KEYCODE_VOLUME_DOWN); key(a, KeyEvent.KEYCODE_VOLUME_DOWN); key(a, KeyEvent.KEYCODE_VOLUME_UP)
        assertEquals(2, a.page)
        // Switched off, the keys are the system's again.
        Prefs(app).volumeKeysTurnPages = false
        // A false return from onKeyDown leaves the key to the system.
        assertFalse(a.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)))
        // Closing the activity saves page 2 to Db, and a fresh open comes back to page 2.
        c.pause().stop().destroy()
        PanelClean.sink = null
        assertEquals(2, db.book(id)!!.page)
        assertEquals(2, open().get().page)
    }

    @Test fun contentsJumpToTheThirdChapterAndTheBarsSaySo() {
        val a = open().get()
        assertEquals(listOf("RIVER", "The Spring", "0% completed"),
            listOf(texts(a)[StatusItem.TITLE], texts(a)[StatusItem.CHAPTER], texts(a)[StatusItem.PERCENT]))
        menu(a, "Contents")
        choose("The Flood")
        val p = a.pagination!!
        assertEquals(p.chapters[2].second, a.page)
        assertEquals("The Flood", texts(a)[StatusItem.CHAPTER])
        // The percent is the page times 100 over the last page index, by integer division. For
        // example, page 10 of 41 gives 10*100/40 = 25%.
        assertEquals("${a.page * 100 / (p.count - 1)}% completed", texts(a)[StatusItem.PERCENT])
        // The page numbers shown are figured by Pages from the layout's textChars, not from the
        // count of screens.
        assertEquals("Page ${Pages.shown(a.page, p.count, Pages.total(p.textChars))} of ${Pages.total(p.textChars)}", texts(a)[StatusItem.PAGE])
    }

    @Test fun aBookmarkIsListedAndLeadsBack() {
        val a = open().get()
        // Three turns from page 0 reach page 3, where the bookmark is made and later found again.
        tap(a, .9f); tap(a, .9f); tap(a, .9f)
        menu(a, "Bookmark this page")
        assertTrue(pageView(a).bookmarked)
        tap(a, .9f)
        assertFalse(pageView(a).bookmarked)
        menu(a, "Bookmarks")
        val mark = db.bookmarksOf(id).single()
        // Tapping the bookmark's row in the list goes back to its page.
        tappable(shown(mark.label)).performClick(); looper.idle()
        assertEquals(3, a.page)
        menu(a, "Bookmarks")
        // The dialog's Remove deletes the one bookmark, and the page's marker goes with it.
        shown("Remove").performClick(); looper.idle()
        assertTrue(db.bookmarksOf(id).isEmpty())
        assertFalse(pageView(a).bookmarked)
    }

    @Test fun aPassageHighlightedWithANoteIsFoundInTheList() {
        val a = open().get()
        val p = a.pagination!!
        val v = pageView(a)
        // Press on "river" in the first paragraph and draw on to "mill".
        val text = p.text(0)
        fun at(word: String) = p.rects(0, text.indexOf(word) + 1, text.indexOf(word) + 2).first()
            .let { floatArrayOf(it.centerX(), it.centerY() + v.contentTop) }
        val (x0, y0) = at("river").let { it[0] to it[1] }
        val (x1, y1) = at("mill").let { it[0] to it[1] }
        touch(v, MotionEvent.ACTION_DOWN, x0, y0)
        // Idling past the long-press timeout, plus 50 ms, starts a selection before the finger
        // moves.
        looper.idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50L))
        touch(v, MotionEvent.ACTION_MOVE, x1, y1)
        // The selection runs from the start of "river" to the end of "mill".
        assertEquals("river ran on past the mill", a.selectedText)
        touch(v, MotionEvent.ACTION_UP, x1, y1)
        choose("Highlight with a note")
        views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<EditText>().single().setText("Where it begins")
        shown("Save").performClick(); looper.idle()
        assertTrue(v.highlights.isNotEmpty())
        menu(a, "Highlights and notes")
        shown("\u201criver ran on past the mill\u201d")
        assertEquals("Where it begins", db.highlights(id).single().note)
    }

    @Test fun largerTextTakesMorePagesAndTypeChangedBackKeepsThePlace() {
        val a = open().get()
        // Five turns forward keep the place away from the book's start.
        repeat(5) { tap(a, .9f) }
        val first = a.pagination!!
        val page = a.page
        // start(page) is the text offset where the page begins; it is the place that must survive
        // each new layout.
        val place = first.start(page)
        menu(a, "Typography")
        // Each step builds the rows anew, so the step is found again each time.
        fun step(label: String, times: Int): Pagination {
            val before = a.pagination
            // The label's parent row is found again on each click, because every step rebuilds the
            // rows.
            repeat(times) { views(shown("Text size").parent as ViewGroup).filterIsInstance<TextView>().first { it.text == label }.performClick() }
            return laidOut(a, before)
        }
        val after = step("+", 6)
        assertTrue(after.count > first.count)
        // The page shown after the text grows is the one holding the old place. Its start is at or
        // before the place, and the next page, if there is one, starts after it.
        assertTrue(after.start(a.page) <= place && (a.page + 1 == after.count || place < after.start(a.page + 1)))
        // Six steps up leave a text size of 24 saved with the book.
        assertEquals(24f, com.dorlarex.reader.data.Typography.fromJson(db.book(id)!!.typography)!!.textSize)
        // Round and round again: the page shown and the place saved are the ones turned to.
        repeat(3) { step("\u2212", 6); step("+", 6) }
        step("\u2212", 6)
        assertEquals(page, a.page)
        // The book's saved token is the place offset taken before the size changes.
        assertEquals(place.toLong(), db.book(id)!!.token)
    }

    @Test fun turnsTeachThePaceTheFurthestPlaceStaysAndTheLastPageFinishes() {
        // Prefs holds places and paces in memory until a flush, so another test's are cleared first.
        Prefs(app).apply { setFurthest(id, -1, 0, ""); setPace(id, 0f, 0) }
        val a = open().get()
        assertEquals("Learning your pace", texts(a)[StatusItem.BOOK_TIME])
        // Six turns, each after 30 seconds of looper time, give a pace from which the time left is
        // estimated.
        repeat(6) { looper.idleFor(Duration.ofSeconds(30)); tap(a, .9f) }
        val left = texts(a)[StatusItem.BOOK_TIME]!!
        assertTrue(left, left.matches(Regex("\\d+ min left in book")))
        tap(a, .1f)
        // The furthest page stays 6 after a step back.
        assertEquals(6, Prefs(app).furthest(id).first)
        key(a, KeyEvent.KEYCODE_VOLUME_DOWN)
        // Going to the last page marks the book finished and stores a nonzero textChars.
        a.go(a.pagination!!.count - 1)
        assertTrue(db.book(id)!!.finished)
        assertNotEquals(0, db.book(id)!!.textChars)
    }
}
