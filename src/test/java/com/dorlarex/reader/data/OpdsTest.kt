package com.dorlarex.reader.data

import java.io.File
import com.dorlarex.reader.engine.Epubs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.OpdsCatalog

@RunWith(RobolectricTestRunner::class)
class OpdsTest {
    private val dir = File(RuntimeEnvironment.getApplication().cacheDir, "catalog").apply {
        mkdirs()
        for ((title, author) in listOf("Emma" to "Jane Austen", "Persuasion" to "Jane Austen", "Dracula" to "Bram Stoker"))
            Epubs.make(File(this, "$title.epub"), title, author, listOf("I" to listOf("Once.")))
    }
    private val catalog = OpdsCatalog.start(dir, "reader", "secret")
    private val host = catalog.url.removeSuffix("/opds/")

    @After fun stop() = catalog.stop()

    @Test fun sectionsLeadToBooksThatPageUntilTheEnd() {
        val root = Opds.fetch(catalog.url, "reader", "secret")
        assertTrue(root.isNavigation)
        assertEquals(listOf("All books", "Bram Stoker", "Jane Austen"), root.entries.map { it.title })
        assertEquals("$host/opds/search.xml", root.search)

        val all = Opds.fetch(root.entries[0].navigation!!.href, "reader", "secret")
        assertFalse(all.isNavigation)
        assertEquals(listOf("Dracula", "Emma"), all.entries.map { it.title })
        assertEquals("$host/opds/all?page=2", all.next)
        val file = all.entries[0].files.single()
        assertEquals("$host/files/Dracula.epub", file.href)
        assertTrue(Opds.openable(file))

        val (both, fresh) = Opds.append(all, Opds.fetch(all.next!!, "reader", "secret"))
        assertEquals(listOf("Persuasion"), fresh.map { it.title })
        assertEquals(3, both.entries.size)
        assertNull(both.next)
        // A catalog that hands back the same page again ends the paging too.
        assertNull(Opds.append(all, all).first.next)

        val found = Opds.fetch(Opds.searchUrl(root.search!!, "persu", "reader", "secret")!!, "reader", "secret")
        assertEquals("Jane Austen", found.entries.single().author)
    }

    @Test fun aWrongPasswordIsRefused() {
        try { Opds.fetch(catalog.url, "reader", "guess"); fail() } catch (e: Opds.HttpError) {
            assertEquals(401, e.code)
        }
    }
}
