/*
 * Calls LibbyApi directly, through LibbyWorld's api and store, against the Libby server LibbyWorld
 * runs. It checks how refusals become a LibbyError with a result code and message, and what each
 * one records in the store. refusal runs a block and returns the LibbyError it throws, and fails
 * the test when none comes. The tests cover an expired token, a lost chip, rate limiting, a
 * download that is a web page, the checkout limit, and the daily relink job run as JobScheduler
 * would run it.
 */
package com.dorlarex.reader.plugin.libby

import android.app.job.JobParameters
import android.app.job.JobScheduler
import com.dorlarex.reader.ui.until
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.LibbyStub

/** The rules LibbyApi rests on, through UrlHttp against the Libby stand-in. */
@RunWith(RobolectricTestRunner::class)
class LibbyApiTest {
    private val w = LibbyWorld()
    private val api = w.api
    private val store = w.store

    @After fun stop() = w.stop()

    private fun refusal(block: () -> Unit): LibbyApi.LibbyError {
        try { block() } catch (e: LibbyApi.LibbyError) { return e }
        // fail throws already, so the trailing throw only satisfies the return type.
        fail("no refusal"); throw AssertionError()
    }

    @Test fun anExpiredTokenAsksToRelink() {
        w.signIn(w.river, "1111")
        // Fifteen days after sign-in, sync is refused as expired and the message asks the reader
        // to relink.
        w.clock += 15 * LibbyStub.DAY_MS
        val e = refusal { api.sync() }
        assertEquals("expired" to LibbyApi.RELINK, e.result to e.message)
    }

    @Test fun aLostChipLosesTheLink() {
        w.signIn(w.river, "1111")
        // The server forgets this identity, so the next call is refused with chip_changed.
        w.libby.lose(store.identity)
        val e = refusal { api.sync() }
        assertEquals("chip_changed" to LibbyApi.RELINK, e.result to e.message)
        // The store is marked expired as well, so the link has to be made again.
        assertTrue(store.expired)
    }

    @Test fun slowDownHoldsOffTheReader() {
        // At one request a minute, the second search is refused with whoa.
        w.libby.perMinute = 1
        api.findLibraries("river")
        val e = refusal { api.findLibraries("hill") }
        assertEquals("whoa", e.result)
        // slowUntil becomes now plus SLOW_MS, holding requests off until then.
        assertEquals(w.clock + LibbyApi.SLOW_MS, store.slowUntil)
    }

    @Test fun aDownloadThatIsAWebPageIsRefusedAndTheCardsLimitHolds() {
        // b1's download is served as a web page and not as an EPUB.
        w.river.title("b1", "Tides", "Ann Lee", webPage = true)
        w.river.title("b2", "Shoals", "Ann Lee")
        w.river.title("b3", "Reefs", "Ann Lee")
        val card = w.signIn(w.river, "1111").card!!
        val loan = api.borrow(card, api.title(card, "b1"), false, null)!!
        val f = File(w.app.cacheDir, "b1.epub")
        UrlHttp("test").download(api.downloadUrl(card.id, "b1", loan.info.downloadFormat!!.id), f) { _, _ -> }
        // LibbyDownload.refusal inspects the saved file and returns a reason because it is not an
        // epub.
        assertTrue(LibbyDownload.refusal(f, "epub")!!.startsWith("Libby sent a web page"))
        api.borrow(card, api.title(card, "b2"), false, null)
        // With b1 and b2 on loan, borrowing b3 is refused with the server's checkout-limit reason.
        val over = refusal { api.borrow(card, api.title(card, "b3"), false, null) }
        assertEquals("Libby said no: patron has exceeded checkout limit.", over.message)
    }

    /** The daily job, scheduled as the app schedules it and started as the JobScheduler starts it. */
    @Test fun theDailyJobRenewsAnOldLink() {
        w.signIn(w.river, "1111")
        LibbyKeepLinked.schedule(w.app)
        // A pending job under JOB_ID shows that schedule registered LibbyKeepLinked.
        val job = w.app.getSystemService(JobScheduler::class.java)!!.getPendingJob(LibbyKeepLinked.JOB_ID)!!
        assertEquals(LibbyKeepLinked::class.java.name, job.service.className)
        val first = store.identity
        // The clock moves 11 days on before the job runs, fewer than the 15 that expire the token
        // above.
        w.clock += 11 * LibbyStub.DAY_MS
        val service = Robolectric.buildService(LibbyKeepLinked::class.java).create().get()
        // JobParameters is built by reflection through its 13-parameter constructor, with the
        // job's id and null, zero or false for the rest.
        val params = JobParameters::class.java.constructors.single { it.parameterCount == 13 }
            .newInstance(null, null, job.id, null, null, null, 0, false, false, false, null, null, null) as JobParameters
        // true means the work carries on after onStartJob returns, so until waits for the job to
        // finish.
        assertTrue(service.onStartJob(params))
        until { shadowOf(service).isJobFinished }
        // The job finished without asking to be rescheduled.
        assertFalse(shadowOf(service).isRescheduleNeeded)
        assertNotEquals(first, store.identity)
        // The identity is replaced, but the old and new identities give the same shortChip.
        assertEquals(LibbyApi.shortChip(first), LibbyApi.shortChip(store.identity))
    }
}
