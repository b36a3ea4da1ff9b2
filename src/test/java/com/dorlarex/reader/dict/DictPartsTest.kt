/*
 * Tests three dictionary parts, each on its own input. Inflect.candidates turns an inflected or
 * decorated word into headwords to look up. Format.parse splits a DictHost.WORDS entry into typed
 * blocks, and unescape turns bracket codes into characters. DictZip reads random byte ranges from
 * a chunked gzip file through FilePositional. The dictzip test writes its temporary file twice,
 * first chunked and then as plain gzip, so that open can be checked on both.
 */
package com.dorlarex.reader.dict

import java.io.File
import java.io.IOException
import java.util.zip.GZIPOutputStream
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import stubs.DictHost
import stubs.StarDict

class DictPartsTest {
    @Test fun inflectedFormsLeadToTheirHeadwords() {
        // The word as given comes first, so an exact match is tried before any derived form.
        assertEquals("houses", Inflect.candidates("houses")[0])
        assertTrue("house" in Inflect.candidates("houses"))
        assertTrue("study" in Inflect.candidates("studied"))
        assertTrue("run" in Inflect.candidates("ran"))
        assertTrue("hope" in Inflect.candidates("hoping"))
        assertTrue("stop" in Inflect.candidates("stopped"))
        assertTrue("wolf" in Inflect.candidates("wolves"))
        // A capital letter and a curly apostrophe with s still reduce to the lowercase stem.
        assertTrue("house" in Inflect.candidates("House\u2019s"))
        // A phrase still yields run, the base of its first word.
        assertTrue("run" in Inflect.candidates("ran away"))
        // One word can need two steps here: British spelling to color, and dropping the plural.
        assertTrue("color" in Inflect.candidates("colours"))
    }

    @Test fun websterEntryBecomesBlocks() {
        val blocks = Format.parse(DictHost.WORDS.getValue("House"), "houses")
        val head = blocks[0] as Format.Block.Head
        assertEquals("House", head.words)
        assertEquals("noun; plural Houses", head.grammar)
        val senses = blocks.filterIsInstance<Format.Block.Sense>()
        // Numbered senses and lettered subsenses come out as one flat list of Sense blocks, and
        // level tells them apart: (a) sits at level 2.
        assertEquals(listOf("1.", "2.", "(a)", "(b)"), senses.map { it.label })
        assertEquals("(Zoology) A shell or case serving as a home.", senses[1].text)
        assertEquals(2, senses[2].level)
        val quote = blocks.filterIsInstance<Format.Block.Quote>().single()
        assertEquals("Houses are built to live in; not to look on.", quote.text)
        assertEquals("Bacon.", quote.source)
        val phrase = blocks.last() as Format.Block.Phrase
        assertEquals("House of God" to "a church.", phrase.name to phrase.text)

        // Run is reached from ran, and the grammar line keeps every irregular form spelled out.
        val run = Format.parse(DictHost.WORDS.getValue("Run"), "ran")[0] as Format.Block.Head
        assertEquals("intransitive verb past tense Ran or Run; past participle Run; " +
            "present participle and verbal noun Running", run.grammar)
        // The head keeps the syllable hyphen as the entry writes it.
        assertEquals("Stud-y", (Format.parse(DictHost.WORDS.getValue("Study"), "study")[0] as Format.Block.Head).words)
        // Known bracket codes become letters, marks or symbols, but [Obs.] is left as written.
        assertEquals("þorn, ā, rŭn, √2, [Obs.]", Format.unescape("[thorn]orn, [=a], r[u^]n, [root]2, [Obs.]"))
    }

    @Test fun dictzipChunksReadAtAnyOffset() {
        // The seed is fixed, so every run writes the same 5000 bytes from a nine-character
        // alphabet.
        val data = Random(5).let { r -> ByteArray(5000) { "abcdefgh "[r.nextInt(9)].code.toByte() } }
        val f = File.createTempFile("text", ".dict.dz").apply { deleteOnExit() }
        // Chunks hold 512 bytes, and 5000 / 512 rounds up to the 10 chunks checked below.
        f.writeBytes(StarDict.dictzip(data, 512))
        FilePositional(f).use { p ->
            val z = DictZip.open(p)!!
            assertEquals(10, z.chunks)
            val r = Random(7)
            repeat(40) {
                val off = r.nextInt(data.size)
                // len runs from 1 to the bytes left after off, capped at 1500, so a read can span
                // up to four chunks but never passes the end.
                val len = 1 + r.nextInt(minOf(1500, data.size - off))
                assertArrayEquals(data.copyOfRange(off, off + len), z.read(p, off.toLong(), len))
            }
            // Bytes 4990 to 5010 pass the 5000-byte end, so read must throw and not return a short
            // array.
            try { z.read(p, 4990, 20); fail() } catch (e: IOException) { }
        }
        // Plain gzip has no chunk table: the caller falls back to streaming.
        GZIPOutputStream(f.outputStream()).use { it.write(data) }
        // The same file now holds plain gzip, and open must return null.
        FilePositional(f).use { assertNull(DictZip.open(it)) }
    }
}
