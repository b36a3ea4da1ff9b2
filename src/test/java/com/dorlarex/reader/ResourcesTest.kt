/*
 * Checks that the generated R ids resolve against the packaged resources under Robolectric, by
 * reading the app name.
 */
package com.dorlarex.reader

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test fun idsReachThePackagedResources() {
        val ctx = RuntimeEnvironment.getApplication()
        assertEquals("Reader", ctx.getString(R.string.app_name))
    }
}
