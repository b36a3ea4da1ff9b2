/*
 * Drives ReaderActivity through Robolectric on a twelve-chapter EPUB, using synthetic touches to
 * test three things: long-press look-up against a local StarDict folder and then an online source,
 * getting and removing a dictionary and picking a dictionary folder, and questions whose answers
 * reach only as far as the screen being read. open() must run first, because lookUp and menu rely
 * on the pagination it waits for. Both helpers find the single PageView and dispatch touches to
 * it, then use choose() to tap a labelled item in the latest alert dialog. shown() reads back the
 * text of whichever dialog is newest.
 */
package com.dorlarex.reader.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.EditText
import android.widget.TextView
import com.dorlarex.reader.data.Db
import com.dorlarex.reader.data.Prefs
import com.dorlarex.reader.data.StatusItem
import com.dorlarex.reader.dict.Dictionary
import com.dorlarex.reader.engine.Epubs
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import stubs.DictHost
import stubs.StarDict
import stubs.Wiktionary
import java.time.Duration

/** The reading screen's look-up, its dictionaries, and questions about the book. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w536dp-h724dp-xhdpi")
class ReaderAsksTest {
    /**
     * Each test gets fresh files here, such as the book and the StarDict folder, and they are
     * deleted after it.
     */
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The getter runs on every use, so it always returns the shadow of the current main looper.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())

    /** Twelve one-screen chapters: Marian and Tobias meet on the third, Ezra comes only on the tenth. */
    private val pages = listOf(
        "Snow lay on the houses of Brackwell. Old Marian Holt ran the bakery by the square.",
        "Each morning Marian studied the ledgers, and in the back room she kept a quokka.",
        "A stranger came to the door; his name was Tobias Crane. Marian met Tobias Crane and gave him bread.",
        "That winter Tobias slept above the bakery and told Marian about the sea.",
        "In spring Tobias fell ill, and Marian nursed him through the fever.",
        "When the fever broke, Tobias walked with Marian to the river.",
        "At the end of April Tobias left Brackwell on the coach.",
        "The bakery was quiet, and the snow had gone from the hills.",
        "Summer came slowly to the valley that year.",
        "A letter came from Ezra Vance, who wrote that Tobias was his brother.",
        "Marian read the letter from Ezra Vance twice by the fire.",
        "In the autumn Tobias came home to Brackwell and to Marian.",
    )

    /** Words of no name, so that the twelve screens span fewer reference pages than twelve. */
    private val filler = "the wind went over the roofs and the fields, and the smoke of the chimneys leaned with it, " +
        "and the clocks of the town struck the hours one after another while the light changed on the hills " +
        "and on the water, and nobody looked up from the work in hand."

    /**
     * Builds chapters titled "1" to "12", each with two paragraphs: its line of the story, then
     * the shared filler. The id returned by addBook goes to the activity as the "book" extra.
     * setup() takes the activity to resumed, and window focus is then given to it.
     */
    private fun open(): ReaderActivity {
        val f = Epubs.make(tmp.newFile("bakery.epub"), "The Bakery", "A. Writer",
            pages.mapIndexed { i, text -> "${i + 1}" to listOf(text, filler) })
        val id = Db.of(app).addBook(Uri.fromFile(f).toString(), f.path, "The Bakery", "A. Writer", "epub", f.length())
        val a = Robolectric.buildActivity(ReaderActivity::class.java,
            Intent(app, ReaderActivity::class.java).putExtra("book", id)).setup().windowFocusChanged(true).get()
        // Pagination is filled in later rather than during setup, so the main looper is idled
        // repeatedly until it appears, failing after 20 s.
        until { a.pagination != null }
        // A count of twelve means each chapter, filler included, fits on exactly one screen at the
        // configured w536dp-h724dp-xhdpi size; the later tests index screens by chapter on that
        // basis.
        assertEquals(pages.size, a.pagination!!.count)
        return a
    }

    /**
     * Joins the text of every TextView in the newest dialog, depth first and one per line, so an
     * assertion can span the title, body and buttons.
     */
    private fun shown(): String = views(ShadowDialog.getLatestDialog().window!!.decorView)
        .filterIsInstance<TextView>().joinToString("\n") { it.text }

    private fun choose(label: String) {
        val list = ShadowAlertDialog.getLatestAlertDialog().listView
        // first() throws NoSuchElementException when no item's toString() equals the label.
        shadowOf(list).performItemClick((0 until list.adapter.count).first { list.adapter.getItem(it).toString() == label })
        looper.idle()
    }

    /**
     * Down time 0 and meta state 0; after dispatch the main looper is idled so any work the view
     * posted runs before the caller goes on.
     */
    private fun touch(v: View, action: Int, x: Float, y: Float) =
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0)).also { looper.idle() }

    /** Presses on [word] on the page shown, chooses Look up, and gives what the panel says. */
    private fun lookUp(a: ReaderActivity, word: String): String {
        // single() fails unless exactly one PageView is on screen.
        val v = views(a.window.decorView).filterIsInstance<PageView>().single()
        val p = a.pagination!!
        // Aims one character into the first substring match on the current screen, so the press
        // lands inside the word rather than on its edge. For "houses" on the first screen, indexOf
        // gives 16 and the offset is start + 17. If the word is missing, indexOf gives -1 and the
        // press lands on the screen's first character.
        val at = p.start(a.page) + p.text(a.page).indexOf(word) + 1
        // The rectangle is in content coordinates, so contentTop is added to y for both touches
        // below.
        val r = p.rects(a.page, at, at + 1).first()
        touch(v, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY() + v.contentTop)
        // Advances the looper clock 50 ms past the system long-press timeout between DOWN and UP,
        // so the press counts as held.
        looper.idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50L))
        touch(v, MotionEvent.ACTION_UP, r.centerX(), r.centerY() + v.contentTop)
        choose("Look up")
        // The panel says "Looking up" while the look-up runs; the text returned is what replaces
        // it.
        until { !shown().contains("Looking up") }
        return shown()
    }

    /**
     * A press and release at the centre with no wait between them, after which the named item is
     * chosen from the dialog that appears.
     */
    private fun menu(a: ReaderActivity, label: String) {
        val v = views(a.window.decorView).filterIsInstance<PageView>().single()
        touch(v, MotionEvent.ACTION_DOWN, v.width / 2f, v.height / 2f)
        touch(v, MotionEvent.ACTION_UP, v.width / 2f, v.height / 2f)
        choose(label)
    }

    @Test fun aWordOnThePageIsLookedUpOfflineThenOnline() {
        val dir = tmp.newFolder("stardict")
        // The local dictionary holds only House, Run and Study, so any other word has to come from
        // elsewhere.
        StarDict.write(dir, "webster", "Webster 1913", DictHost.WORDS)
        Prefs(app).dictionaryDir = dir.absolutePath
        val a = open()
        // The word on the page is the plural "houses", while the entry is "House". Likewise "ran"
        // must reach Run and "studied" must reach Study.
        val house = lookUp(a, "houses")
        // The word list has "--Bacon.", so the upper-case "BACON" can only come from how the panel
        // renders the attribution.
        assertTrue(house, house.contains("House") && house.contains("A structure intended") &&
            house.contains("Houses are built to live in") && house.contains("BACON"))
        assertTrue(lookUp(a, "ran").contains("To move swiftly"))
        // "studied" is on the second screen.
        a.go(1); looper.idle()
        assertTrue(lookUp(a, "studied").contains("To fix the mind closely"))
        val api = Wiktionary.start()
        assertTrue(lookUp(a, "quokka").contains("A small wallaby of south-western Australia."))
        api.stop()
        // Once that host is stopped, the panel must show exactly the text Dictionary.notFound
        // builds for a reader with a local dictionary and an unreachable online one.
        assertTrue(lookUp(a, "quokka").contains(Dictionary.notFound(hasLocal = true, unreachable = true)))
    }

    @Test fun aDictionaryIsGotFromTheMenuUsedAndRemoved() {
        // Serves the offered archives, gcide included, on a local port, so that "Get" has
        // something to download.
        DictHost.start()
        val a = open()
        menu(a, "Dictionaries")
        // The Dictionaries screen is launched from the intent the reader started, as a separate
        // controller that the test can pause and resume.
        val c = Robolectric.buildActivity(DictionariesActivity::class.java, shadowOf(a).nextStartedActivity).setup()
        val d = c.get()
        fun button(label: String) = views(d.window.decorView).filterIsInstance<TextView>().first { it.text == label }
        button("Get").performClick()
        // Waits until the dictionary is both installed and no longer reporting download progress.
        until { Dictionary.installed(d, "gcide") && Dictionary.progress("gcide") == null }
        looper.idleFor(Duration.ofSeconds(2))
        // The return value is unused; the call only fails if no "Remove" button is showing yet.
        button("Remove")
        c.pause()
        // This test sets no StarDict folder, so "To move swiftly" has to come from the downloaded
        // gcide.
        assertTrue(lookUp(a, "ran").contains("To move swiftly"))
        c.resume()
        button("Remove").performClick()
        assertFalse(Dictionary.installed(d, "gcide"))
        // The folder chosen in the system picker is kept, and so is the reading grant to it.
        tappable(button("StarDict folder")).performClick()
        val pick = shadowOf(d).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.action)
        val tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADicts")
        // Delivers the tree Uri as though the user had chosen it in the system picker.
        shadowOf(d).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(tree))
        assertEquals(tree.toString(), Prefs(app).dictionaryDir)
        // single() also checks that exactly one grant has been persisted.
        assertEquals(tree, d.contentResolver.persistedUriPermissions.single().uri)
    }

    @Test fun questionsAreAnsweredUpToThePageReached() {
        val a = open()
        // The page the status bar names on each screen, which is the page an answer is to name.
        val bar = pages.indices.map {
            a.go(it); looper.idle()
            // Keeps the text before " of": a status text such as "Page 3 of 9" gives "Page 3". The
            // !! fails if the bar shows no PAGE item.
            views(a.window.decorView).filterIsInstance<PageView>().single().statusTexts[StatusItem.PAGE]!!.substringBefore(" of")
        }
        // The filler makes the screens span fewer reference pages than twelve, so the fifth screen
        // is not "Page 5". That proves answers name reference pages, not screen numbers.
        assertNotEquals("Page 5", bar[4])
        // The reader now stands on the fifth screen, so only screens 1 to 5 count as read.
        a.go(4); looper.idle()
        fun ask(q: String): String {
            menu(a, "Ask about the book")
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            views(dialog.window!!.decorView).filterIsInstance<EditText>().single().setText(q)
            dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
            // Compares by identity, waiting for a new dialog (the answer) to replace the question
            // dialog.
            until { ShadowDialog.getLatestDialog() !== dialog }
            return shown()
        }
        val marian = ask("Who is Marian?")
        // "Marian" is on every screen from 1 to 5, so the answer cites the first and the fifth.
        // Her full name comes from screen 1.
        assertTrue(marian, marian.startsWith("Marian Holt") && marian.contains("${bar[0]}\n") && marian.contains("${bar[4]}\n"))
        // That text is on screen 6, which has not been reached.
        assertFalse(marian.contains("When the fever broke"))
        // After screen 5, Marian appears on screens 6, 11 and 12, which gives 3.
        assertTrue(marian, marian.contains("3 more mentions lie ahead"))
        val tobias = ask("What happened to Tobias?")
        assertTrue(tobias, tobias.startsWith("Tobias Crane") && tobias.contains("A stranger came") &&
            tobias.contains("In spring Tobias fell ill") && tobias.contains("4 more mentions lie ahead"))
        val ezra = ask("Who is Ezra?")
        // Ezra first appears on screen 10 and again on screen 11, which gives 2 mentions ahead and
        // nothing so far.
        assertTrue(ezra, ezra.contains("Nothing about that up to ${bar[4].lowercase()}.") && ezra.contains("2 more mentions lie ahead"))
        // His full name is met only on the tenth screen, so it isn't told before.
        assertFalse(ezra, ezra.contains("Vance"))
        a.go(9); looper.idle()
        // On screen 10 the surname alone must resolve to the full name met there.
        val vance = ask("Who is Vance?")
        assertTrue(vance, vance.startsWith("Ezra Vance") && vance.contains("${bar[9]}\n"))
    }
}
