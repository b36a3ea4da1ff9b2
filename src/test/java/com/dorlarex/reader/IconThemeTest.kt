/*
 * Checks under Robolectric that switching to night mode reaches the launcher only after a delay.
 * The component named IconRefresh keeps its default enabled state through the first second of
 * main-looper time and is enabled by the third second.
 */
package com.dorlarex.reader

import android.content.ComponentName
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IconThemeTest {
    /** The app's start installs IconTheme; a switch to night mode redraws the launcher's icon. */
    @Test fun theIconIsDrawnAgainWhenNightModeChanges() {
        val app = RuntimeEnvironment.getApplication()
        val alias = ComponentName(app, "com.dorlarex.reader.IconRefresh")
        val pm = app.packageManager
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getComponentEnabledSetting(alias))
        // As the system tells the application of a new configuration.
        val night = Configuration(app.resources.configuration).apply {
            // Only the night bits are cleared before NIGHT_YES is set, so the device-type bits of
            // uiMode stay as they were.
            uiMode = (uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or Configuration.UI_MODE_NIGHT_YES
        }
        app.onConfigurationChanged(night)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getComponentEnabledSetting(alias))
        // Idle time adds up, so the looper has now run three seconds in all. The expected switch
        // therefore falls after one second and no later than three.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(alias))
    }
}
