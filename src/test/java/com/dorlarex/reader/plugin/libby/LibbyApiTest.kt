package com.dorlarex.reader.plugin.libby

import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.LibbyStub

/** The rules LibbyApi rests on, through UrlHttp against the Libby stand-in. */
@RunWith(RobolectricTestRunner::class)
class LibbyApiTest {
    private var clock = 1_700_000_000_000L
    private val libby = LibbyStub().apply { now = { clock } }.start()
    private val river = libby.library("Riverside Public Library", "riverside", "101", city = "Riverside", loanLimit = 2)
    private val hill = libby.library("Hill County Library", "hill", "202", city = "Hillsboro")
    private val ctx = RuntimeEnvironment.getApplication()
    private val store = LibbyStore(ctx)
    private val http = UrlHttp("test")
    private val api = LibbyApi(http, store, log = {}, now = { clock })

    init { LibbyPlugin.now = { clock } }

    @After fun stop() = libby.stop()

    private fun signIn(library: LibbyStub.Library, user: String, pin: String): LibbyApi.Added {
        val s = api.beginSignIn()
        val forms = api.signInForms(s, library.websiteId)
        return api.signIn(s, forms, forms.forms.single(), user, pin)
    }

    private fun refusal(block: () -> Unit): LibbyApi.LibbyError {
        try { block() } catch (e: LibbyApi.LibbyError) { return e }
        fail("no refusal"); throw AssertionError()
    }

    @Test fun linksWithASetupCodeTheOtherDeviceFulfils() {
        val card = river.patron("1111", "1234")
        val code = api.startLink()
        assertTrue(api.checkLink(code) is LibbyApi.LinkState.Waiting)
        libby.fulfil(code.shown, card)
        val linked = api.checkLink(code) as LibbyApi.LinkState.Linked
        assertEquals(listOf("Riverside Public Library"), linked.shelf.cards.map { it.name })
        assertEquals(LibbyApi.shortChip(code.identity), LibbyApi.shortChip(store.identity))
    }

    @Test fun aWrongPinIsTheLibrarysRefusalAndTheRightOneAddsTheCard() {
        river.patron("1111", "1234")
        assertEquals("Riverside Public Library", api.findLibraries("river").single().name)
        val wrong = refusal { signIn(river, "1111", "9999") }
        assertEquals("The library did not accept that card and PIN. Check both and try again. " +
            "It said: \"The card number or PIN is not right.\"", wrong.message)
        assertFalse(store.linked)
        val added = signIn(river, "1111", "1234")
        assertEquals("riverside", added.card?.libraryKey)
        assertTrue(store.linked)
    }

    @Test fun anOldTokenIsRenewedAndAnExpiredOneAsksToRelink() {
        signIn(river, "1111".also { river.patron(it, "1234") }, "1234")
        val first = store.identity
        clock += 13 * LibbyStub.DAY_MS
        api.sync()
        assertNotEquals(first, store.identity)
        assertEquals(LibbyApi.shortChip(first), LibbyApi.shortChip(store.identity))
        clock += 15 * LibbyStub.DAY_MS
        val e = refusal { api.sync() }
        assertEquals("expired" to LibbyApi.RELINK, e.result to e.message)
    }

    @Test fun aLostChipLosesTheLink() {
        signIn(river, "1111".also { river.patron(it, "1234") }, "1234")
        libby.lose(store.identity)
        val e = refusal { api.sync() }
        assertEquals("chip_changed" to LibbyApi.RELINK, e.result to e.message)
        assertTrue(store.expired)
    }

    @Test fun slowDownHoldsOffTheReader() {
        libby.perMinute = 1
        api.findLibraries("river")
        val e = refusal { api.findLibraries("hill") }
        assertEquals("whoa", e.result)
        assertEquals(clock + LibbyApi.SLOW_MS, store.slowUntil)
    }

    @Test fun soonestPicksTheCardWithAFreeCopy() {
        river.title("t1", "The Quiet Harbour", "Ann Lee").lent["someone"] = Long.MAX_VALUE
        hill.title("t1", "The Quiet Harbour", "Ann Lee")
        signIn(river, "1111".also { river.patron(it, "1234") }, "1234")
        val shelf = signIn(hill, "2222".also { hill.patron(it, "4321") }, "4321").shelf
        val pages = shelf.cards.map { it.id to api.search(it, "harbour").hits }
        val entry = Found.merge(emptyList(), pages).single()
        val pick = Soonest.pick(entry, shelf.cards) { card, _ -> (card.loanCount ?: 0) < card.loanLimit }
        assertEquals("hill", pick?.card?.libraryKey)
    }

    @Test fun pagingEndsWithTheLastTitle() {
        repeat(30) { river.title("t$it", "Tide $it", "Ann Lee") }
        val card = signIn(river, "1111".also { river.patron(it, "1234") }, "1234").card!!
        val first = api.search(card, "tide")
        val second = api.search(card, "tide", page = 2)
        assertEquals(listOf(24, 6), listOf(first.hits.size, second.hits.size))
        assertEquals(listOf(true, false), listOf(first.hasMore, second.hasMore))
    }

    @Test fun loansDownloadAsEpubsAWebPageIsRefusedAndTheLimitHolds() {
        val book = river.title("b1", "The Quiet Harbour", "Ann Lee")
        val page = river.title("b2", "Tides", "Ann Lee", webPage = true)
        river.title("b3", "Shoals", "Ann Lee")
        val card = signIn(river, "1111".also { river.patron(it, "1234") }, "1234").card!!
        fun fetch(t: LibbyStub.Title): File {
            val loan = api.borrow(card, api.title(card, t.id), false, api.loanPeriod(card, t.id, "ebook"))!!
            return File(ctx.cacheDir, "${t.id}.epub").also {
                http.download(api.downloadUrl(card.id, t.id, loan.info.downloadFormat!!.id), it) { _, _ -> }
            }
        }
        assertNull(LibbyDownload.refusal(fetch(book), "epub"))
        assertTrue(LibbyDownload.refusal(fetch(page), "epub")!!.startsWith("Libby sent a web page"))
        val over = refusal { api.borrow(card, api.title(card, "b3"), false, null) }
        assertEquals("Libby said no: patron has exceeded checkout limit.", over.message)
    }
}
