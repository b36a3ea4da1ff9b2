/*
 * Tests Opds paging and redirects against stubs.OpdsCatalog. The catalog is a local feed serving
 * three generated epubs, and each fetch passes the user and password it was started with.
 */
package com.dorlarex.reader.data

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import com.dorlarex.reader.engine.Epubs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.OpdsCatalog

@RunWith(RobolectricTestRunner::class)
class OpdsTest {
    /**
     * Field initializers run in order, so the epubs exist before the catalog starts serving this
     * folder.
     */
    private val dir = File(RuntimeEnvironment.getApplication().cacheDir, "catalog").apply {
        mkdirs()
        for ((title, author) in listOf("Emma" to "Jane Austen", "Persuasion" to "Jane Austen", "Dracula" to "Bram Stoker"))
            Epubs.make(File(this, "$title.epub"), title, author, listOf("I" to listOf("Once.")))
    }
    private val catalog = OpdsCatalog.start(dir, "reader", "secret")
    /**
     * The catalog's URL ends in /opds/, and host keeps only the scheme, address and port.
     */
    private val host = catalog.url.removeSuffix("/opds/")

    /**
     * Stops the local server after each test so its port is freed.
     */
    @After fun stop() = catalog.stop()

    @Test fun aCatalogThatHandsBackTheSamePageAgainEndsThePaging() {
        val all = Opds.fetch("$host/opds/all", "reader", "secret")
        // The first page points on to page=2.
        assertEquals("$host/opds/all?page=2", all.next)
        // Appending a page to itself offers no new entries, so next is cleared and paging stops.
        assertNull(Opds.append(all, all).first.next)
    }

    /** A catalog that has moved: its old address redirects each path to the new one. */
    @Test fun relativeLinksFollowTheFeedToWhereItRedirected() {
        // Port 0 lets the system pick a free port. Each request is answered with a 301 to the same
        // path under the live catalog, with no body (-1).
        val old = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/books/") { ex ->
                ex.responseHeaders.add("Location", "$host/opds/" + ex.requestURI.path.removePrefix("/books/"))
                ex.sendResponseHeaders(301, -1)
                ex.close()
            }
            start()
        }
        try {
            val moved = "http://127.0.0.1:${old.address.port}/books/"
            // The next link is resolved against the address the fetch was redirected to, not the
            // old one.
            assertEquals("$host/opds/all?page=2", Opds.fetch("${moved}all", "reader", "secret").next)
            // The search description is also read after a redirect. The returned template has the
            // query filled in and ends with an empty page parameter.
            assertEquals("$host/opds/search?q=Emma&page=",
                Opds.searchUrl("${moved}search.xml", "Emma", "reader", "secret"))
        } finally { old.stop(0) }
    }
}
