/*
 * Exercises LibbyReadActivity and LibbyDownloadActivity with one loan made in init: a title
 * borrowed on the river card and synced, with the store enabled. The test plays the WebView's page
 * by hand. finished reports the page loaded, answer checks the last script run and calls its
 * callback with a quoted JSON string, and later advances the main looper so timed polls run.
 * reader builds whichever activity was started last and waits until it has loaded a URL or its
 * done check holds. The tests cover opening from the shelf and saving the percent, offline
 * opening, download progress on the shelf, and caching of static reader files by bundle.
 */
package com.dorlarex.reader.plugin.libby

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import com.dorlarex.reader.plugin.libby.LibbyWorld.Companion.tap
import com.dorlarex.reader.plugin.libby.LibbyWorld.Companion.texts
import com.dorlarex.reader.ui.LibraryActivity
import com.dorlarex.reader.ui.ShelfItem
import com.dorlarex.reader.ui.ShelfList
import com.dorlarex.reader.ui.until
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.LibbyStub

/** Libby's web reader and keeping a loan for offline, against the stand-in; the WebView's page is answered by hand. */
@RunWith(RobolectricTestRunner::class)
class LibbyReadTest {
    private val world = LibbyWorld()
    private val app = world.app
    /**
     * enabled is set before any screen is built, so the shelf includes Libby loans.
     */
    private val store = world.store.apply { enabled = true }
    private val loan: Loan
    private val host by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    /**
     * JUnit runs this once for each test instance, and the loan read back from sync is the one
     * every screen opens.
     */
    init {
        world.river.title("t1", "The Quiet Harbour", "Ann Lee", inLibby = true)
        val card = world.signIn(world.river, "1111").card!!
        world.api.borrow(card, world.api.title(card, "t1"), false, null)
        loan = world.api.sync().loans.single()
    }

    /**
     * runCatching lets WebTimers.reset run even when world.stop throws.
     */
    @After fun stop() { runCatching { world.stop() }; WebTimers.reset() }

    /** The screen just started, once it has loaded its page, or [done] says it is through. */
    private fun <T : LibbyReadActivity> reader(c: Class<T>, done: (T) -> Boolean = { shadowOf(it.web).lastLoadedUrl != null }): T {
        // nextStartedActivity takes the intent from the step just before, so each call picks up
        // the newest screen.
        val a = Robolectric.buildActivity(c, shadowOf(app).nextStartedActivity).setup().get()
        until { done(a) }
        return a
    }

    /** The page answers the last script the screen ran, as evaluateJavascript gives it: JSON of a string. */
    private fun answer(a: LibbyReadActivity, script: String, o: JSONObject) {
        assertEquals(script, shadowOf(a.web).lastEvaluatedJavascript)
        // The value evaluateJavascript gives back is JSON, so the object's text is quoted once
        // more as a JSON string.
        shadowOf(a.web).lastEvaluatedJavascriptCallback.onReceiveValue(JSONObject.quote(o.toString()))
    }

    /** The WebView tells its client the page is loaded. */
    private fun finished(a: LibbyReadActivity) = shadowOf(a.web).webViewClient.onPageFinished(a.web, shadowOf(a.web).lastLoadedUrl)

    private fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test fun theShelfOpensALoanWithNothingToDownloadAtItsReadPassAndKeepsThePercent() {
        Robolectric.buildActivity(LibraryActivity::class.java).setup().get().tap("IN LIBBY")
        val a = reader(LibbyReadActivity::class.java)
        // This loan needs no download, so it opens at the reader page with a pass in the query.
        assertTrue(shadowOf(a.web).lastLoadedUrl.startsWith("${LibbyStub.READER}/read/t1?pass="))
        // Opened to read, so the shelf sorts the loan by it.
        assertTrue(store.openedAt("t1") > 0)
        finished(a)
        answer(a, LibbyReadActivity.WHERE, JSONObject().put("percent", 0).put("turning", false))
        // Volume down turns the page forward by running reader.turn(1).
        a.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
        assertEquals("reader.turn(1)", shadowOf(a.web).lastEvaluatedJavascript)
        // After SETTLE_MS the screen asks WHERE again, and the 50 that comes back is saved and
        // shown on the shelf chip as 50% COMPLETED.
        later(LibbyReadActivity.SETTLE_MS)
        answer(a, LibbyReadActivity.WHERE, JSONObject().put("percent", 50).put("turning", false).put("chapter", "Chapter 2"))
        assertEquals(50, store.readPercent("t1"))
        // The last argument is download progress, with -1 for none, as line() also passes when no
        // download runs.
        assertEquals("50% COMPLETED", ShelfList.chip(ShelfItem.LibbyLoan(loan, 0, store.readPercent("t1"), -1)))
    }

    @Test fun withoutAConnectionTheKeptCopyOpensElseOfflineOpenSaysWhy() {
        // With the server stopped nothing loads, and the screen shows notConnected's text instead.
        world.libby.stop()
        LibbyReadActivity.open(host, loan)
        val a = reader(LibbyReadActivity::class.java) { OfflineOpen.notConnected(null) in it.texts() }
        assertNull(shadowOf(a.web).lastLoadedUrl)
        val kept = "${LibbyStub.READER}/read/t1?pass=kept"
        // Records a kept copy of t1 at the kept URL for the loan's card.
        store.setOffline("t1", LibbyStore.Offline(loan.cardId, true, true, kept, 0, 0))
        LibbyReadActivity.open(host, loan)
        val b = reader(LibbyReadActivity::class.java)
        assertEquals(kept, shadowOf(b.web).lastLoadedUrl)
        // The kept copy loads cache first, so it can open without a network.
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, b.web!!.settings.cacheMode)
    }

    @Test fun downloadForOfflineReportsItsStepsToTheShelfUntilTheBookIsKept() {
        // line reads progress for t1, uses -1 when there is none, and renders the shelf's offline
        // line from it.
        fun line() = ShelfList.offlineLine(ShelfItem.LibbyLoan(loan, 0, -1, LibbyDownloadActivity.progress["t1"] ?: -1))
        val tab = Robolectric.buildActivity(LibbyActivity::class.java).setup().get()
        tab.tap("The Quiet Harbour")
        tab.tap("Download for offline")
        // Before any answer the line shows Downloading with no percent.
        assertEquals("Downloading", line())
        val a = reader(LibbyDownloadActivity::class.java)
        finished(a)
        // Once the page has loaded, the screen runs KEEP and records the copy as not yet stored.
        assertEquals(LibbyReadActivity.KEEP, shadowOf(a.web).lastEvaluatedJavascript)
        assertEquals(false, store.offline("t1")?.stored)
        later(LibbyReadActivity.POLL_MS)
        // With 1 of 3 done, the line shows 33%.
        answer(a, LibbyReadActivity.KEPT, JSONObject().put("done", 1).put("of", 3))
        assertEquals("Downloading 33%", line())
        later(LibbyReadActivity.POLL_MS)
        answer(a, LibbyReadActivity.KEPT, JSONObject().put("done", 3).put("of", 3))
        // At 3 of 3 the line is gone, the screen finishes, and decide returns Offline for the
        // stored copy.
        assertNull(line())
        assertTrue(a.isFinishing)
        assertEquals(OfflineOpen.Offline, OfflineOpen.decide(false, store.offline("t1")))
    }

    @Test fun staticFilesAreKeptByBundleAndOnlyTheNewestTwoBundlesStay() {
        LibbyReadActivity.open(host, loan)
        val a = reader(LibbyReadActivity::class.java)
        val client = shadowOf(a.web).webViewClient
        fun ask(url: String) = client.shouldInterceptRequest(a.web!!, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = mapOf("Origin" to LibbyStub.READER)
        })
        // keyOf gives no key for a URL with a query or with .. in its path, so neither is cached.
        assertNull(LibbyStatic.keyOf(Uri.parse("${LibbyStub.STATIC}/reader.js?v=2")))
        assertNull(LibbyStatic.keyOf(Uri.parse("${LibbyStub.STATIC}/../x/reader.js")))
        val root = File(app.filesDir, "libby-reader")
        for (v in 1..3) {
            // The bundle folder name differs only by version, and the path after _d becomes the
            // file's place under libby-reader.
            val url = "https://bflat.read.libbyapp.com/_d/bifocal-$v/common/reader.js"
            // null lets the WebView fetch the file itself, and the copy is saved in the
            // background, which is why until waits for it.
            assertNull(ask(url))
            // Saving bifocal-3 must also delete bifocal-1, the oldest bundle.
            until { File(root, "bifocal-$v/common/reader.js").isFile && (v < 3 || !File(root, "bifocal-1").exists()) }
            Thread.sleep(20)
        }
        // Only the two newest bundles remain.
        assertEquals(listOf("bifocal-2", "bifocal-3"), root.list()!!.sorted())
        val kept = ask("https://bflat.read.libbyapp.com/_d/bifocal-3/common/reader.js")
        assertNotNull(kept)
        // The cached answer carries the CORS header for the reader's origin, the Origin the
        // request sent.
        assertEquals(LibbyStub.READER, kept!!.responseHeaders["Access-Control-Allow-Origin"])
        assertEquals(LibbyStub.READER_JS, kept.data.readBytes().toString(Charsets.UTF_8))
    }
}
