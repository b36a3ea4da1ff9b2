package com.dorlarex.reader.dict

import java.io.File
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.DictHost
import stubs.StarDict
import stubs.Wiktionary

@RunWith(RobolectricTestRunner::class)
class DictionaryTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test fun lookupFindsTheHeadwordOfAnInflectedForm() {
        val dir = File(ctx.cacheDir, "mine")
        StarDict.write(dir, "webster", "Webster 1913", DictHost.WORDS, chunk = 128)
        val dict = Dictionary(ctx)
        for ((form, head) in listOf("houses" to "House", "ran" to "Run", "Studied" to "Study")) {
            val e = dict.lookupAll(dir.absolutePath, form).single()
            assertEquals("Webster 1913" to head, e.dictName to e.word)
            assertEquals(DictHost.WORDS[head], e.definition)
        }
        assertTrue(dict.lookupAll(dir.absolutePath, "quokka").isEmpty())
    }

    @Test fun onlineAsksWiktionaryAndSaysWhenItCannot() {
        val api = Wiktionary.start()
        val e = Dictionary.online("Gallop").single()
        assertEquals("Wiktionary" to "Gallop", e.dictName to e.word)
        assertEquals("Verb\n  1. To ride at a gallop.\n\nNoun\n  1. The fastest gait of a horse.\n" +
            "  2. A ride at such a gait.", e.definition)
        assertTrue(Dictionary.online("zzyzx").isEmpty())
        api.stop()
        try { Dictionary.online("gallop"); fail() } catch (e: IOException) { }
        assertTrue(Dictionary.notFound(false, true).contains("Wiktionary could not be reached"))
    }

    @Test fun anOfferIsDownloadedInstalledAndRemoved() {
        val host = DictHost.start()
        val offer = Dictionary.OFFERS.first { it.key == "web1913" }
        assertTrue(Dictionary.startInstall(ctx, offer))
        val until = System.currentTimeMillis() + 20_000
        while (Dictionary.progress(offer.key) != null && System.currentTimeMillis() < until) Thread.sleep(20)
        assertNull(Dictionary.takeFailure(offer.key))
        assertTrue(Dictionary.installed(ctx, offer.key))
        assertEquals("Run", Dictionary(ctx).lookupAll("", "ran").single().word)
        Dictionary.remove(ctx, offer.key)
        assertFalse(Dictionary.installed(ctx, offer.key))
        assertTrue(Dictionary(ctx).lookupAll("", "ran").isEmpty())

        val missing = Dictionary.Companion.Offer("none", "", "", "http://${DictHost.HOST}/dict.org/none.tar.bz2", 1L)
        try { Dictionary.install(ctx, missing) { _, _ -> }; fail() } catch (e: IOException) {
            assertEquals("HTTP 404", e.message)
        }
        assertFalse(File(ctx.filesDir, "dict.part/none").exists())
        host.stop()
    }
}
