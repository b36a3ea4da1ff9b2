// Stand-in for an OPDS catalog, the kind a user adds by its address (so no fixed host: runs give
// its http://127.0.0.1:port/opds/ address directly). It serves the EPUB files in a folder, read
// afresh on each request, with titles and authors from each book's package document: a navigation
// feed at /opds/ (all books, and a section for each author), acquisition feeds [page] entries at a
// time with a next link, an OpenSearch description whose template searches titles and authors, and
// the files under /files/. Its links are relative, as catalogs often write them. Every request needs
// HTTP Basic auth with the user and password it was started with; anything else gets 401.
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Base64
import java.util.zip.ZipFile

class OpdsCatalog private constructor(
    private val dir: File, user: String, pass: String, private val page: Int,
) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val basic = "Basic " + Base64.getEncoder().encodeToString("$user:$pass".toByteArray())

    /** The catalog's address, as a user would type it. */
    val url: String get() = "http://127.0.0.1:${server.address.port}/opds/"

    private class Book(val file: File, val title: String, val author: String)

    init {
        server.createContext("/") { ex ->
            val q = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val (type, body) = if (ex.requestHeaders.getFirst("Authorization") != basic) {
                ex.responseHeaders.add("WWW-Authenticate", "Basic realm=\"catalog\"")
                null to null
            } else answer(ex.requestURI.path, q)
            type?.let { ex.responseHeaders.add("Content-Type", it) }
            val code = if (type == null) 401 else if (body == null) 404 else 200
            ex.sendResponseHeaders(code, body?.size?.toLong() ?: -1L)
            body?.let { ex.responseBody.write(it) }
            ex.close()
        }
        server.start()
    }

    fun stop() = server.stop(0)

    /** Content type and body for [path]; a null body is a path the catalog doesn't have. */
    private fun answer(path: String, q: Map<String, String>): Pair<String, ByteArray?> {
        val books = dir.listFiles { f -> f.name.endsWith(".epub") }.orEmpty().map(::read).sortedBy { it.title }
        val n = q["page"]?.toIntOrNull() ?: 1
        val feed = when (path) {
            "/opds/" -> navigation(books.map { it.author }.distinct())
            "/opds/all" -> books(books, "All books", "all?", n)
            "/opds/author" -> books(books.filter { it.author == q["name"] }, q["name"] ?: "", "author?name=${enc(q["name"] ?: "")}&", n)
            "/opds/search" -> (q["q"] ?: "").let { s ->
                books(books.filter { it.title.contains(s, true) || it.author.contains(s, true) }, "Search: $s", "search?q=${enc(s)}&", n)
            }
            "/opds/search.xml" -> return "application/opensearchdescription+xml" to
                ("<OpenSearchDescription xmlns=\"http://a9.com/-/spec/opensearch/1.1/\"><ShortName>Books</ShortName>" +
                    "<Url type=\"application/atom+xml;profile=opds-catalog;kind=acquisition\" " +
                    "template=\"search?q={searchTerms}&amp;page={startPage?}\"/></OpenSearchDescription>").toByteArray()
            else -> return "application/epub+zip" to books.firstOrNull { "/files/" + it.file.name == path }?.file?.readBytes()
        }
        return "application/atom+xml;profile=opds-catalog" to feed.toByteArray()
    }

    private fun navigation(authors: List<String>): String = feed("Books in a folder", null,
        listOf("All books" to "all") + authors.map { it to "author?name=${enc(it)}" }) { (title, href) ->
        "<entry><id>${esc(href)}</id><title>${esc(title)}</title><link rel=\"subsection\" " +
            "type=\"application/atom+xml;profile=opds-catalog;kind=acquisition\" href=\"${esc(href)}\"/></entry>"
    }

    /** Page [n] of [books]; [self] is the relative address that takes a page number. */
    private fun books(books: List<Book>, title: String, self: String, n: Int): String {
        val next = if (n * page < books.size) "${self}page=${n + 1}" else null
        return feed(title, next, books.drop((n - 1) * page).take(page)) { b ->
            "<entry><id>urn:book:${esc(b.file.name)}</id><title>${esc(b.title)}</title>" +
                "<author><name>${esc(b.author)}</name></author>" +
                "<link rel=\"http://opds-spec.org/acquisition\" type=\"application/epub+zip\" href=\"../files/${enc(b.file.name)}\"/></entry>"
        }
    }

    private fun <T> feed(title: String, next: String?, items: List<T>, entry: (T) -> String): String =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?><feed xmlns=\"http://www.w3.org/2005/Atom\">" +
            "<title>${esc(title)}</title>" +
            "<link rel=\"search\" type=\"application/opensearchdescription+xml\" href=\"/opds/search.xml\"/>" +
            (next?.let { "<link rel=\"next\" type=\"application/atom+xml\" href=\"${esc(it)}\"/>" } ?: "") +
            items.joinToString("", transform = entry) + "</feed>"

    /** Title and author from the package document that the book's container names. */
    private fun read(f: File): Book = ZipFile(f).use { z ->
        fun text(name: String) = z.getInputStream(z.getEntry(name)).readBytes().toString(Charsets.UTF_8)
        val opf = text(Regex("full-path=\"([^\"]+)\"").find(text("META-INF/container.xml"))!!.groupValues[1])
        fun dc(tag: String) = Regex("<dc:$tag[^>]*>([^<]*)<").find(opf)?.groupValues?.get(1)?.trim() ?: ""
        Book(f, dc("title").ifEmpty { f.nameWithoutExtension }, dc("creator"))
    }

    companion object {
        private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
        private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")

        /** Serves the books in [dir] to [user] with [pass], [page] books to a page. */
        fun start(dir: File, user: String, pass: String, page: Int = 2) = OpdsCatalog(dir, user, pass, page)
    }
}
