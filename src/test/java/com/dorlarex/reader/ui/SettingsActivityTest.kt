/*
 * Drives SettingsActivity by tapping rows found by their visible text or content description, then
 * checks what each tap saved in Prefs, LibbyStore, the notification manager's automatic zen rules
 * or the package manager. The screen is built, set up and resumed as a field, so each test method
 * starts on a fresh one. The quiet test runs in order: access is asked for, then granted, then a
 * reader opens, pauses, resumes, restarts and is switched off. Each step checks the state of the
 * single zen rule matching Quiet.CONDITION.
 */
package com.dorlarex.reader.ui

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.service.notification.Condition
import android.view.View
import android.widget.TextView
import com.dorlarex.reader.data.Db
import com.dorlarex.reader.data.Prefs
import com.dorlarex.reader.data.StatusItem
import com.dorlarex.reader.data.StatusZone
import com.dorlarex.reader.engine.Epubs
import com.dorlarex.reader.plugin.libby.LibbyStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    /**
     * A fresh folder per test, for the book the quiet test opens.
     */
    @get:Rule val tmp = TemporaryFolder()
    private val ctx = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(ctx)
    private val nm = ctx.getSystemService(NotificationManager::class.java)!!
    /**
     * JUnit makes a new test instance per method, so this controller is never shared between
     * tests.
     */
    private val screen = Robolectric.buildActivity(SettingsActivity::class.java).setup()

    /**
     * Runs after every test, failed ones included, so Quiet's state does not carry into the next
     * test.
     */
    @After fun quietAgain() = Quiet.reset()

    /** The text (or the button whose description) is [label] on the screen. */
    private fun find(label: String): View? = views(screen.get().window.decorView)
        .firstOrNull { (it as? TextView)?.text?.toString() == label || it.contentDescription == label }

    /** Taps the row of [label]. */
    private fun tap(label: String) {
        // Fails with the label when no view matches; otherwise it clicks the nearest clickable
        // ancestor and runs what that click posted.
        tappable(find(label) ?: error("no row $label")).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Fails unless exactly one automatic rule carries Quiet.CONDITION, then returns that rule's
     * condition state.
     */
    private fun quietState(): Int = nm.automaticZenRules.entries
        .single { it.value.conditionId == Quiet.CONDITION }.key.let(nm::getAutomaticZenRuleState)

    @Test fun rowsSaveThemeViewAndKeepPageOn() {
        tap("Dark")
        assertTrue(prefs.darkMode && Design.dark)
        tap("Grid")
        assertEquals("grid", prefs.libraryView)
        tap("Keep page on")
        // Picks 20 by its position in PageOn.CHOICES, so the test follows the list's order.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(PageOn.CHOICES.indexOf(20))
        assertEquals(20, prefs.keepPageOnMinutes)
        tap("Taps turn pages")
        // One tap turns this off, so the switch must start on.
        assertFalse(prefs.tapTurnsPages)
    }

    @Test fun cleaningOffKeepsTheIntervalForOn() {
        tap("Clean every")
        // Item 2 of the interval list is the interval 3, as the next assertion shows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)
        tap("Clean the page")
        // Turning cleaning off stores 0 but keeps 3 as the last interval, and turning it back on
        // restores that 3.
        assertEquals(0 to 3, prefs.cleanEvery to prefs.cleanEveryLast)
        tap("Clean the page")
        assertEquals(3, prefs.cleanEvery)
    }

    /**
     * Battery is moved to the top right, Page is made larger, and the top bar is switched off,
     * which is what on(true) reports after one tap.
     */
    @Test fun designerPlacesSizesAndSwitchesBars() {
        tap("Status bar")
        tap("Battery")
        tap("Top right")
        tap("Back")
        tap("Page")
        tap("Larger")
        tap("Back")
        tap("Top bar")
        val l = prefs.statusLayout
        assertEquals(StatusZone.TOP_RIGHT, l.zoneOf(StatusItem.BATTERY))
        assertEquals(32, l.size(StatusItem.PAGE))
        assertFalse(l.on(true))
    }

    @Test fun libbyRowsAreBuiltAgainOnTheirSwitch() {
        tap("Show Libby on the shelf")
        assertTrue(LibbyStore(ctx).enabled)
        // The "Needs Show Libby on the shelf" hint must vanish when the switch is on and return
        // when it is off, so the dependent rows are rebuilt on each toggle.
        assertNull(find("Needs Show Libby on the shelf"))
        tap("Show Libby on the shelf")
        assertFalse(LibbyStore(ctx).enabled)
        assertNotNull(find("Needs Show Libby on the shelf"))
    }

    @Test fun quietAsksForAccessThenItsRuleFollowsTheBook() {
        tap("Quiet while reading")
        // Without notification-policy access, the first tap only opens the system access screen
        // and leaves the preference off.
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(screen.get()).nextStartedActivity.action)
        assertFalse(prefs.quietWhileReading)
        // Granted in the system's screen, then back.
        shadowOf(nm).setNotificationPolicyAccessGranted(true)
        // The pause and resume stand for returning from the system screen; access is checked again
        // then.
        screen.pause().resume()
        assertTrue(prefs.quietWhileReading)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            ctx.packageManager.getComponentEnabledSetting(ComponentName(ctx, QuietReceiver::class.java)))
        // A book opens: quiet; it closes: quiet ends once the linger is over.
        val f = Epubs.make(tmp.newFile("b.epub"), "B", "A", listOf("One" to listOf("Words.")))
        val id = Db.of(ctx).addBook(Uri.fromFile(f).toString(), f.path, "B", "A", "epub", f.length())
        val book = Robolectric.buildActivity(ReaderActivity::class.java, Intent(ctx, ReaderActivity::class.java).putExtra("book", id)).setup()
        // Opening a book sets the rule's condition to true.
        assertEquals(Condition.STATE_TRUE, quietState())
        book.pause()
        // Advances the clock by exactly the linger, after which quiet must have ended.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Quiet.LINGER_MS))
        assertEquals(Condition.STATE_FALSE, quietState())
        // The process dies while reading; the restart's broadcast switches the rule off.
        book.resume()
        assertEquals(Condition.STATE_TRUE, quietState())
        // Drops Quiet's in-memory state the way a process restart would; the rule stays true until
        // the receiver handles the boot broadcast.
        Quiet.reset()
        QuietReceiver().onReceive(ctx, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(Condition.STATE_FALSE, quietState())
        tap("Quiet while reading")
        // Switching the row off again deletes the rule and returns the receiver to its default
        // enabled state.
        assertTrue(nm.automaticZenRules.isEmpty())
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
            ctx.packageManager.getComponentEnabledSetting(ComponentName(ctx, QuietReceiver::class.java)))
    }
}
