/*
 * Drives LibbySignInActivity and LibbyAccountActivity under Robolectric against the servers
 * LibbyWorld runs. The tests cover library search with PIN sign-in, sign-in through a library's
 * own page, linking with a setup code, a code running out, and renaming, removing and unlinking a
 * card. Each test builds an activity, taps views by their text through LibbyWorld's helpers, and
 * waits with until for the expected text. Results are checked on screen and in w.store, and
 * w.clock is moved by hand wherever time matters. JUnit makes a new instance per test, so each
 * test gets its own LibbyWorld, stopped in stop.
 */
package com.dorlarex.reader.plugin.libby

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import com.dorlarex.reader.plugin.libby.LibbyWorld.Companion.edits
import com.dorlarex.reader.plugin.libby.LibbyWorld.Companion.shown
import com.dorlarex.reader.plugin.libby.LibbyWorld.Companion.tap
import com.dorlarex.reader.plugin.libby.LibbyWorld.Companion.texts
import com.dorlarex.reader.ui.until
import com.dorlarex.reader.ui.views
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Duration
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Linking and signing in, through LibbySignInActivity and LibbyAccountActivity. */
@RunWith(RobolectricTestRunner::class)
class LibbyAccountTest {
    private val w = LibbyWorld()

    @After fun stop() = w.stop()

    @Test fun signsInWithAWrongPinThenTheRightOne() {
        // Card 1111 has PIN 1234 at the river library, and the first attempt below uses 9999 on
        // purpose.
        w.river.patron("1111", "1234")
        val a = Robolectric.buildActivity(LibbySignInActivity::class.java).setup().get()
        a.edits().single().setText("river")
        a.tap("Find")
        // Typing river finds Riverside Public Library by search.
        until { "Riverside Public Library" in a.texts() }
        a.tap("Riverside Public Library")
        until { "Sign in" in a.texts() }
        // The two fields are taken in order, card first and PIN second.
        val (card, pin) = a.edits()
        card.setText("1111"); pin.setText("9999")
        a.tap("Sign in")
        // After the refusal the form stays open with Sign in shown, so the same two fields are
        // used again.
        until { "Sign in" in a.texts() }
        // The library's own reason is quoted inside the app's message.
        assertTrue("The library did not accept that card and PIN. Check both and try again. " +
            "It said: \"The card number or PIN is not right.\"" in a.texts())
        pin.setText("1234")
        a.tap("Sign in")
        // The right PIN finishes the activity, and the toast and the single stored card show that
        // the library was added.
        until { a.isFinishing }
        assertEquals("Riverside Public Library is added", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("riverside"), w.store.shelf().cards.map { it.libraryKey })
    }

    /** Signing a card in again at a library that signs in on its own page; the page is played as a browser would. */
    @Test fun theLibrarysOwnPageComesBackSignedIn() {
        // external = true gives Town Library its own sign-in page, with website id 303, ILS town,
        // and card 3333 with PIN 0000.
        w.libby.library("Town Library", "town", "303", external = true).patron("3333", "0000")
        // These extras name a known library and card, so the screen offers the library page and no
        // search.
        val again = Intent(w.app, LibbySignInActivity::class.java).putExtra("websiteId", "303")
            .putExtra("library", "Town Library").putExtra("ils", "town").putExtra("user", "3333")
        val a = Robolectric.buildActivity(LibbySignInActivity::class.java, again).setup().get()
        until { "Go to the library's page" in a.texts() }
        a.tap("Go to the library's page")
        val web = a.shown().filterIsInstance<WebView>().single()
        assertEquals(LibbyApi.libraryPage("303", "town"), shadowOf(web).lastLoadedUrl)
        // The library's form posts the card, and the library sends the reader back to Libby's return.
        val post = URL("${LibbyApi.SENTRY}/auth/library/303").openConnection() as HttpURLConnection
        // Redirects are not followed, so the Location header can be read.
        post.instanceFollowRedirects = false
        post.doOutput = true
        post.outputStream.use {
            // continuation carries SIGN_IN_RETURN, URL-encoded, as the address to send the reader
            // back to.
            it.write("username=3333&password=0000&continuation=${URLEncoder.encode(LibbyApi.SIGN_IN_RETURN, "UTF-8")}".toByteArray())
        }
        val back = Uri.parse(post.getHeaderField("Location"))
        // Handing that redirect to the WebView's client must be taken over (true) and must finish
        // sign-in.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, object : WebResourceRequest {
            override fun getUrl() = back
            override fun isForMainFrame() = true
            override fun isRedirect() = true
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }))
        until { a.isFinishing }
        assertEquals(listOf("town"), w.store.shelf().cards.map { it.libraryKey })
    }

    @Test fun linksWithASetupCodeTheOtherDeviceFulfils() {
        val card = w.river.patron("1111", "1234")
        // EXTRA_CODE opens the account screen with the setup-code option.
        val intent = Intent(w.app, LibbyAccountActivity::class.java).putExtra(LibbyAccountActivity.EXTRA_CODE, true)
        val a = Robolectric.buildActivity(LibbyAccountActivity::class.java, intent).setup().get()
        a.tap("Show a setup code")
        // A setup code shows as two groups of four digits.
        val code = Regex("\\d{4} \\d{4}")
        until { a.texts().any(code::matches) }
        // The other device claims the shown code for this card.
        w.libby.fulfil(a.texts().first(code::matches), card)
        // The screen asks again once POLL_MS has passed.
        w.clock += LibbyAccountActivity.POLL_MS
        // Idling the main looper after moving the clock on by POLL_MS lets the scheduled poll run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        until { "Your libraries" in a.texts() }
        assertTrue("Riverside Public Library" in a.texts())
        assertTrue(w.store.linked)
    }

    @Test fun aCodeLibbyStillWaitsOnAtZeroRunsOut() {
        val intent = Intent(w.app, LibbyAccountActivity::class.java).putExtra(LibbyAccountActivity.EXTRA_CODE, true)
        val a = Robolectric.buildActivity(LibbyAccountActivity::class.java, intent).setup().get()
        a.tap("Show a setup code")
        until { a.texts().any(Regex("\\d{4} \\d{4}")::matches) }
        // Libby's clock is a second behind the reader's, so at 0:00 it still waits on the code.
        w.libby.now = { w.clock - 1_000 }
        // With the server's clock 1000 ms behind, moving on by CODE_LIFE_MS brings the reader to
        // 0:00 while the server still waits on the code, and the screen must still show RAN_OUT.
        w.clock += LibbyApi.CODE_LIFE_MS
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        until { LibbyAccountActivity.RAN_OUT in a.texts() }
    }

    @Test fun renamesAndRemovesTheCardThenUnlinks() {
        // The card number 12345678 ends in 5678, as the row text below shows.
        w.signIn(w.river, "12345678")
        val a = Robolectric.buildActivity(LibbyAccountActivity::class.java).setup().get()
        assertTrue("Your libraries" in a.texts() && "Riverside Public Library" in a.texts())
        // pick clicks an item by position in the latest list dialog: 1 leads to rename and 2 to
        // remove, as the messages checked after each show.
        fun pick(item: Int) = shadowOf(ShadowAlertDialog.getLatestAlertDialog().listView).performItemClick(item)
        // yes presses the positive button of the latest alert dialog.
        fun yes() = ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        a.tap("Riverside Public Library")
        pick(1)
        // The rename dialog has exactly one text field.
        views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<EditText>().single().setText("Home")
        yes()
        until { "Renamed to \"Home\"." in a.texts() }
        // The row shows the new name in quotes and the card's last four digits, joined by a middle
        // dot with two spaces on each side.
        assertTrue("\"Home\"  \u00b7  Card ending 5678" in a.texts())
        // The name comes back from the stand-in's sync, so Libby holds it too.
        assertEquals(listOf("Home"), w.store.shelf().cards.map { it.cardName })
        a.tap("Riverside Public Library")
        pick(2)
        yes()
        until { "Riverside Public Library removed." in a.texts() }
        // Removing the card empties the stored cards and drops the row from the screen.
        assertTrue(w.store.shelf().cards.isEmpty() && "Riverside Public Library" !in a.texts())
        a.tap("Unlink this reader")
        yes()
        // Idling lets the unlink finish before the store and screen are checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(w.store.linked)
        assertTrue("Add your libraries" in a.texts())
    }
}
