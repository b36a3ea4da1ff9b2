package com.dorlarex.reader.plugin.libby

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.widget.TextView
import com.dorlarex.reader.ui.LibraryActivity
import com.dorlarex.reader.ui.ShelfItem
import com.dorlarex.reader.ui.ShelfList
import java.io.File
import java.net.ServerSocket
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.Hosts
import stubs.LibbyStub

/** Libby's web reader and keeping a loan for offline, against the stand-in; the WebView's page is answered by hand. */
@RunWith(RobolectricTestRunner::class)
class LibbyReadTest {
    private val app = RuntimeEnvironment.getApplication()
    private val libby = LibbyStub().start()
    private val river = libby.library("Riverside Public Library", "riverside", "101")
    private val store = LibbyStore(app).apply { enabled = true }
    private val loan: Loan
    private val host by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    init {
        river.title("t1", "The Quiet Harbour", "Ann Lee", inLibby = true)
        val api = LibbyPlugin.api(app)
        val s = api.beginSignIn()
        val forms = api.signInForms(s, "101".also { river.patron("1111", "1234") })
        val card = api.signIn(s, forms, forms.forms.single(), "1111", "1234").card!!
        api.borrow(card, api.title(card, "t1"), false, null)
        loan = api.sync().loans.single()
    }

    @After fun stop() { runCatching { libby.stop() }; WebTimers.reset() }

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /** Taps the view that takes taps around the text [text]. */
    private fun tap(a: Activity, text: String) {
        val t = views(a.window.decorView).filterIsInstance<TextView>().first { it.text == text }
        generateSequence(t as View) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
    }

    private fun <T : LibbyReadActivity> reader(c: Class<T>): T {
        val a = Robolectric.buildActivity(c, shadowOf(app).nextStartedActivity).setup().get()
        settle { a.isFinishing || shadowOf(a.web).lastLoadedUrl != null }
        return a
    }

    private fun settle(done: () -> Boolean) {
        repeat(200) { shadowOf(Looper.getMainLooper()).idle(); if (done()) return; Thread.sleep(20) }
    }

    /** The page answers the last script the screen ran, as evaluateJavascript gives it: JSON of a string. */
    private fun answer(a: LibbyReadActivity, script: String, o: JSONObject) {
        assertEquals(script, shadowOf(a.web).lastEvaluatedJavascript)
        shadowOf(a.web).lastEvaluatedJavascriptCallback.onReceiveValue(JSONObject.quote(o.toString()))
    }

    /** The WebView tells its client the page is loaded. */
    private fun finished(a: LibbyReadActivity) = shadowOf(a.web).webViewClient.onPageFinished(a.web, shadowOf(a.web).lastLoadedUrl)

    private fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test fun theShelfOpensALoanWithNothingToDownloadAtItsReadPassAndKeepsThePercent() {
        tap(Robolectric.buildActivity(LibraryActivity::class.java).setup().get(), "IN LIBBY")
        val a = reader(LibbyReadActivity::class.java)
        assertTrue(shadowOf(a.web).lastLoadedUrl.startsWith("${LibbyStub.READER}/read/t1?pass="))
        finished(a)
        answer(a, LibbyReadActivity.WHERE, JSONObject().put("percent", 0).put("turning", false))
        a.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
        assertEquals("reader.turn(1)", shadowOf(a.web).lastEvaluatedJavascript)
        later(LibbyReadActivity.SETTLE_MS)
        answer(a, LibbyReadActivity.WHERE, JSONObject().put("percent", 50).put("turning", false).put("chapter", "Chapter 2"))
        assertEquals(50, store.readPercent("t1"))
        assertEquals("50% COMPLETED", ShelfList.chip(ShelfItem.LibbyLoan(loan, 0, store.readPercent("t1"), -1)))
    }

    @Test fun withoutAConnectionTheKeptCopyOpensElseOfflineOpenSaysWhy() {
        libby.stop()
        val dead = ServerSocket(0).use { it.localPort }
        Hosts.route("sentry.libbyapp.com", dead)
        try {
            LibbyReadActivity.open(host, loan)
            val a = reader(LibbyReadActivity::class.java)
            assertNull(shadowOf(a.web).lastLoadedUrl)
            assertTrue(OfflineOpen.notConnected(null) in views(a.window.decorView).filterIsInstance<TextView>().map { it.text })
            val kept = "${LibbyStub.READER}/read/t1?pass=kept"
            store.setOffline("t1", LibbyStore.Offline(loan.cardId, true, true, kept, 0, 0))
            LibbyReadActivity.open(host, loan)
            val b = reader(LibbyReadActivity::class.java)
            assertEquals(kept, shadowOf(b.web).lastLoadedUrl)
            assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, b.web!!.settings.cacheMode)
        } finally {
            Hosts.unroute("sentry.libbyapp.com")
        }
    }

    @Test fun downloadForOfflineReportsItsStepsToTheShelfUntilTheBookIsKept() {
        fun line() = ShelfList.offlineLine(ShelfItem.LibbyLoan(loan, 0, -1, LibbyDownloadActivity.progress["t1"] ?: -1))
        val tab = Robolectric.buildActivity(LibbyActivity::class.java).setup().get()
        tap(tab, "The Quiet Harbour")
        tap(tab, "Download for offline")
        assertEquals("Downloading", line())
        val a = reader(LibbyDownloadActivity::class.java)
        finished(a)
        assertEquals(LibbyReadActivity.KEEP, shadowOf(a.web).lastEvaluatedJavascript)
        assertEquals(false, store.offline("t1")?.stored)
        later(LibbyReadActivity.POLL_MS)
        answer(a, LibbyReadActivity.KEPT, JSONObject().put("done", 1).put("of", 3))
        assertEquals("Downloading 33%", line())
        later(LibbyReadActivity.POLL_MS)
        answer(a, LibbyReadActivity.KEPT, JSONObject().put("done", 3).put("of", 3))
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
        assertNull(LibbyStatic.keyOf(Uri.parse("${LibbyStub.STATIC}/reader.js?v=2")))
        assertNull(LibbyStatic.keyOf(Uri.parse("${LibbyStub.STATIC}/../x/reader.js")))
        val root = File(app.filesDir, "libby-reader")
        for (v in 1..3) {
            val url = "https://bflat.read.libbyapp.com/_d/bifocal-$v/common/reader.js"
            assertNull(ask(url))
            settle { File(root, "bifocal-$v/common/reader.js").isFile && (v < 3 || !File(root, "bifocal-1").exists()) }
            Thread.sleep(20)
        }
        assertEquals(listOf("bifocal-2", "bifocal-3"), root.list()!!.sorted())
        val kept = ask("https://bflat.read.libbyapp.com/_d/bifocal-3/common/reader.js")
        assertNotNull(kept)
        assertEquals(LibbyStub.READER, kept!!.responseHeaders["Access-Control-Allow-Origin"])
        assertEquals(LibbyStub.READER_JS, kept.data.readBytes().toString(Charsets.UTF_8))
    }
}
