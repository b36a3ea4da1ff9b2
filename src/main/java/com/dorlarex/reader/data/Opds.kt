package com.dorlarex.reader.data

import android.util.Base64
import android.util.Xml
import com.dorlarex.reader.engine.Book
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.xmlpull.v1.XmlPullParser

// OPDS catalog client: OPDS is Atom, so this parses the feed, pages through it,
// and handles the HTTP side (auth, redirects, downloads, search templates).
object Opds {

    /** Formats in order of preference when an entry offers several. */
    internal val PREFER = listOf("epub", "pdf", "mobi", "fb2", "cbz", "txt", "html")

    /** One entry in the feed: either a nested catalog, or a book you can take. */
    class Entry(
        val id: String,
        val title: String,
        val author: String,
        val summary: String,
        val links: List<Link>,
    ) {
        /** The Atom link that leads deeper into the catalog. */
        val navigation = links.firstOrNull {
            // A link counts as navigation only if its type is Atom and its rel is not acquisition,
            // alternate or an image, so cover and thumbnail links never lead into the catalog.
            it.type.contains("atom+xml") && !it.rel.contains("acquisition") && it.rel != "alternate" && !it.rel.contains("image")
        }

        /** Acquisition links, best format first. */
        val files = links.filter { it.rel.startsWith("http://opds-spec.org/acquisition") && extFor(it.type) != null }
            .sortedBy { PREFER.indexOf(extFor(it.type)).let { i -> if (i < 0) 99 else i } }

        // An entry is a book only when at least one acquisition link has a format that extFor
        // recognises.
        val isBook: Boolean get() = files.isNotEmpty()
    }

    class Link(val rel: String, val href: String, val type: String, val title: String)

    class Feed(
        val title: String,
        val entries: List<Entry>,
        val next: String?,
        val search: String?,
        val isNavigation: Boolean,
    )

    class HttpError(val code: Int, msg: String) : Exception(msg)

    // ——— XML ————————————————————————————————————————————————————————————

    fun parse(input: InputStream, baseUrl: String): Feed {
        val p = Xml.newPullParser()
        /**
         * With namespaces on, p.name is the local name, so prefixed Atom tags still match "entry",
         * "link" and the rest, and unprefixed attributes are read with a null namespace.
         */
        p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
        /**
         * A null encoding lets the parser take the charset from the XML declaration.
         */
        p.setInput(input, null)
        val entries = mutableListOf<Entry>()
        var feedTitle = ""
        var next: String? = null
        var search: String? = null

        var inEntry = false
        var id = ""; var title = ""; var author = ""; var summary = ""
        var links = mutableListOf<Link>()
        var inAuthor = false

        while (p.next() != XmlPullParser.END_DOCUMENT) {
            when (p.eventType) {
                XmlPullParser.START_TAG -> when (p.name) {
                    "entry" -> { inEntry = true; id = ""; title = ""; author = ""; summary = ""; links = mutableListOf() }
                    "link" -> {
                        val link = Link(
                            rel = p.getAttributeValue(null, "rel") ?: "",
                            href = resolve(baseUrl, p.getAttributeValue(null, "href") ?: ""),
                            type = p.getAttributeValue(null, "type") ?: "",
                            title = p.getAttributeValue(null, "title") ?: "",
                        )
                        // Entry links are all kept, but at feed level only "next" and "search" are
                        // recorded, and the last one of each wins.
                        if (inEntry) links += link
                        else when (link.rel) {
                            "next" -> next = link.href
                            "search" -> search = link.href
                        }
                    }
                    "author" -> inAuthor = true
                    "name" -> if (inEntry && inAuthor) author = (author + (if (author.isEmpty()) "" else ", ") + readText(p))
                    "title" -> {
                        // Inside an entry <title> is the entry's title; outside it's the feed's (first one wins).
                        if (inEntry) title = readText(p) else if (feedTitle.isEmpty()) feedTitle = readText(p)
                    }
                    "id" -> if (inEntry) id = readText(p)
                    "summary", "content" -> if (inEntry && summary.isEmpty()) summary = readText(p).take(400)
                }
                XmlPullParser.END_TAG -> when (p.name) {
                    "author" -> inAuthor = false
                    "entry" -> { entries += Entry(id, title, author, summary, links); inEntry = false }
                }
            }
        }
        // A non-empty feed without a single book is a navigation feed.
        val nav = entries.isNotEmpty() && entries.none { it.isBook }
        return Feed(feedTitle, entries, next, search, nav)
    }

    /**
     * nextText throws when the element has child elements, and that case yields an empty string
     * rather than failing the whole feed.
     */
    private fun readText(p: XmlPullParser): String =
        try { p.nextText().trim() } catch (_: Exception) { "" }

    /** Appends the entries of the next page that aren't already in [cur]; when none
     *  are new, the combined feed has no next page. Returns the feed and the new entries. */
    fun append(cur: Feed, more: Feed): Pair<Feed, List<Entry>> {
        val seen = HashSet<String>()
        cur.entries.mapTo(seen) { key(it) }
        // seen.add returns false for a key already present, which also drops duplicates within the
        // new page itself.
        val fresh = more.entries.filter { seen.add(key(it)) }
        // With no fresh entries the next link is cleared, so a server that keeps returning the
        // same page cannot keep paging going forever.
        return Feed(cur.title, cur.entries + fresh, if (fresh.isEmpty()) null else more.next, cur.search, cur.isNavigation) to fresh
    }

    /** An entry without an <id> is keyed by its title and first link. */
    private fun key(e: Entry): String = e.id.ifBlank { e.title + "\u0000" + (e.links.firstOrNull()?.href ?: "") }

    /**
     * When the base is malformed, the href is returned unchanged.
     */
    fun resolve(base: String, href: String): String = try {
        URL(URL(base), href).toString()
    } catch (_: Exception) { href }

    /** File extension for an OPDS acquisition MIME type. */
    fun extFor(type: String): String? = when (val s = type.substringBefore(';').trim().lowercase()) {
        "application/epub+zip" -> "epub"
        "application/x-mobipocket-ebook", "application/vnd.amazon.mobi8-ebook" ->
            if (s.endsWith("mobi8-ebook")) null else "mobi"   // mobi8 isn't plain mobi
        "application/pdf" -> "pdf"
        "application/x-cbz", "application/vnd.comicbook+zip" -> "cbz"
        "application/x-fictionbook+xml", "text/fb2+xml" -> "fb2"
        "text/plain" -> "txt"
        "text/html", "application/xhtml+xml" -> "html"
        else -> null
    }

    /** Works out a saved file's name: the title plus the format's extension. */
    fun fileName(e: Entry, link: Link): String {
        // An unrecognised type is saved as epub.
        val ext = extFor(link.type) ?: "epub"
        // Only letters, digits, space, dot, underscore and hyphen are kept, so "War & Peace:
        // Vol/1" becomes "War  Peace Vol1".
        val stem = e.title.replace(Regex("[^\\p{L}\\p{N} ._-]+"), "").trim().take(80).ifBlank { "book" }
        return "$stem.$ext"
    }

    fun openable(link: Link): Boolean = extFor(link.type)?.let { it in Book.EXTENSIONS } == true

    // ——— network ———————————————————————————————————————————————————————

    private fun open(url: String, user: String, pass: String): HttpURLConnection {
        // Follow redirects by hand, at most five hops, sending Basic auth on each
        // hop that stays on the original host without dropping from https to http.
        val origin = URL(url)
        var target = url
        var hops = 0
        while (true) {
            val u = URL(target)
            val c = u.openConnection() as HttpURLConnection
            c.connectTimeout = 15_000
            c.readTimeout = 30_000
            // Redirects are followed by hand so each hop decides separately whether to send
            // credentials.
            c.instanceFollowRedirects = false
            c.setRequestProperty("User-Agent", "BookedReader/0.2 (Android; e-ink)")
            c.setRequestProperty("Accept", "application/atom+xml;profile=opds-catalog, application/atom+xml, */*;q=0.5")
            // The host is compared with the first URL, not the previous hop, so a chain that
            // leaves and comes back gets auth again.
            if (user.isNotBlank() && sameHost(origin, u)) {
                val token = Base64.encodeToString("$user:$pass".toByteArray(), Base64.NO_WRAP)
                c.setRequestProperty("Authorization", "Basic $token")
            }
            // Reading responseCode is what sends the request.
            val code = c.responseCode
            // Once five hops are used up, a further 3xx falls through to the non-2xx check below
            // and is thrown as an HttpError.
            if (code in 300..399 && hops < 5) {
                val loc = c.getHeaderField("Location").also { c.disconnect() } ?: throw HttpError(code, "redirect without a location")
                target = resolve(target, loc)
                hops++
                continue
            }
            // A failed answer is let go before it is thrown.
            if (code !in 200..299) c.disconnect()
            if (code == 401) throw HttpError(code, "the catalog wants a username and password")
            if (code !in 200..299) throw HttpError(code, "HTTP $code from the catalog")
            return c
        }
    }

    private fun sameHost(origin: URL, to: URL): Boolean =
        origin.host.equals(to.host, ignoreCase = true) &&
            !(origin.protocol.equals("https", ignoreCase = true) && !to.protocol.equals("https", ignoreCase = true))

    fun fetch(url: String, user: String = "", pass: String = ""): Feed {
        val c = open(url, user, pass)
        // Relative links are resolved against the URL the feed came from, after any redirects.
        try { return c.inputStream.use { parse(it, c.url.toString()) } }
        finally { c.disconnect() }
    }

    /** Fetches a book into [dest]; [progress] gets the bytes so far and the content length (-1 when unknown). */
    fun download(url: String, user: String, pass: String, dest: File, progress: (Long, Long) -> Unit) {
        val c = open(url, user, pass)
        try {
            // The length is -1 when the server sends no Content-Length.
            val total = c.contentLengthLong
            c.inputStream.use { ins ->
                dest.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    var done = 0L
                    while (true) {
                        val n = ins.read(buf)
                        if (n <= 0) break
                        out.write(buf, 0, n)
                        done += n
                        // progress runs on the calling thread once per chunk of at most 64 KiB.
                        progress(done, total)
                    }
                }
            }
        } finally { c.disconnect() }
    }

    /** Builds the search URL for [q]: fills in the template directly, or reads the
     *  OpenSearch description at [searchLink] for its Url template. */
    fun searchUrl(searchLink: String, q: String, user: String, pass: String): String? {
        // Form encoding turns a space into "+".
        val enc = URLEncoder.encode(q, "UTF-8")
        if (searchLink.contains("{searchTerms}")) return searchLink.replace("{searchTerms}", enc)

        val c = open(searchLink, user, pass)
        try {
            // Pick a Url template from the description, preferring an Atom one.
            val pull = Xml.newPullParser()
            pull.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
            pull.setInput(c.inputStream, null)
            var best: String? = null
            while (pull.next() != XmlPullParser.END_DOCUMENT) {
                if (pull.eventType != XmlPullParser.START_TAG || pull.name != "Url") continue
                val type = pull.getAttributeValue(null, "type") ?: ""
                val tpl = pull.getAttributeValue(null, "template") ?: ""
                if (tpl.isEmpty()) continue
                // The first template is kept unless an Atom-typed one appears later, and among
                // Atom templates the last one wins.
                if (type.contains("atom") || best == null) best = resolve(c.url.toString(), tpl)
            }
            // Optional parameters like {startPage?} are dropped.
            return best?.replace("{searchTerms}", enc)?.replace(Regex("\\{[^}]*\\?\\}"), "")
        } finally { c.disconnect() }
    }
}
