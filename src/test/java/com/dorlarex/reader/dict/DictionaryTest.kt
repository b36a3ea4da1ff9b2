/*
 * Runs Dictionary's network paths under Robolectric against local servers. Wiktionary.start
 * answers online lookups and DictHost.start answers installs, and each test stops its server at
 * the end. The install test expects a refused download to throw with the HTTP status and to leave
 * no partial file behind.
 */
package com.dorlarex.reader.dict

import java.io.File
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.DictHost
import stubs.Wiktionary

@RunWith(RobolectricTestRunner::class)
class DictionaryTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test fun onlineSetsOutEachPartOfSpeechAndFindsNothingForAWordWiktionaryLacks() {
        val api = Wiktionary.start()
        val e = Dictionary.online("Gallop").single()
        assertEquals("Wiktionary" to "Gallop", e.dictName to e.word)
        // Each part of speech becomes a heading with its senses numbered below it, indented two
        // spaces, and parts are separated by a blank line.
        assertEquals("Verb\n  1. To ride at a gallop.\n\nNoun\n  1. The fastest gait of a horse.\n" +
            "  2. A ride at such a gait.", e.definition)
        assertTrue(Dictionary.online("zzyzx").isEmpty())
        api.stop()
    }

    @Test fun anInstallTheHostRefusesFailsAndLeavesNoPartFile() {
        val host = DictHost.start()
        // The offer's address is a path the host answers with 404.
        val missing = Dictionary.Companion.Offer("none", "", "", "http://${DictHost.HOST}/dict.org/none.tar.bz2", 1L)
        // The progress callback ignores its two arguments, since only the thrown error is checked.
        try { Dictionary.install(ctx, missing) { _, _ -> }; fail() } catch (e: IOException) {
            assertEquals("HTTP 404", e.message)
        }
        // The partial download under dict.part must be gone after the failed install.
        assertFalse(File(ctx.filesDir, "dict.part/none").exists())
        host.stop()
    }
}
