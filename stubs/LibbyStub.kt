// Stand-in for Libby's services, not part of the app: one local server that answers the paths the
// Libby plugin calls on locate (library search), sentry (identities, setup codes, sync, sign-in,
// cards, loans, holds, downloads and read passes) and thunder (library catalogs), and a plain web
// reader for a read pass, with its static files. It keeps libraries, patrons, titles, accounts and
// chips in memory and computes every answer from them. Identities are JWTs it mints and signs
// itself. start() points Libby's hosts at it through Hosts.route.
package stubs

import com.dorlarex.reader.engine.Epubs
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.time.Instant
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each request enters reply, which splits the raw path into decoded segments, parses the query,
 * reads the body and strips the Bearer prefix, then runs answer under the stub's lock; library,
 * patron, title, fulfil and lose take the same lock, so setup from the test thread and answers
 * from the server see one state, and an exception while answering becomes a 500 carrying its text.
 * answer drops timestamps older than 60 s, refuses with 429 once perMinute remain, then routes on
 * the first path segment. Anything it does not match goes to asCaller, which needs an unexpired
 * token signed here whose chip is still known. start must run first: it creates the server and
 * routes HOSTS to its port.
 */
class LibbyStub {
    /** The stand-in's clock: token ends, loan ends and setup codes are measured by it. */
    var now: () -> Long = System::currentTimeMillis
    /** Calls answered in any minute before Libby says "whoa". */
    var perMinute = Int.MAX_VALUE

    private lateinit var server: HttpServer
    private val libraries = ArrayList<Library>()
    private val chips = HashMap<String, Account>()       // chip id → the account it reads
    private val codes = HashMap<String, Code>()          // setup code → who asked, and its blessing
    private val blessings = HashMap<String, Account>()   // blessing → the account it clones
    private val tickets = HashMap<String, Patron>()      // external sign-ins waiting to be completed
    private val readPasses = HashMap<String, Title>()    // read pass → the lent title it opens
    private val calls = ArrayDeque<Long>()
    private val secret = UUID.randomUUID().toString().toByteArray()
    private var serial = 0

    class Patron(val library: Library, val username: String, val pin: String, val cardId: String)

    /** One copy, the card ids that borrowed it (with their loan's end) and the line of holds. */
    class Title(val id: String, val title: String, val author: String, val subjects: List<String>, val webPage: Boolean,
                val inLibby: Boolean) {
        val lent = LinkedHashMap<String, Long>()
        val line = ArrayList<String>()
    }

    inner class Library(
        val name: String, val key: String, val websiteId: String, val city: String, val external: Boolean, val loanLimit: Int,
    ) {
        val titles = LinkedHashMap<String, Title>()
        val patrons = HashMap<String, Patron>()
        val days = 14
        val holdLimit = 5

        fun patron(username: String, pin: String): Patron = synchronized(this@LibbyStub) {
            Patron(this, username, pin, "${websiteId}0${++serial}").also { patrons[username] = it }
        }

        /** A title; [webPage] makes its download a web page instead of the book; [inLibby] is a magazine, read only in Libby. */
        fun title(id: String, title: String, author: String, subjects: List<String> = listOf("Fiction"),
                  webPage: Boolean = false, inLibby: Boolean = false): Title = synchronized(this@LibbyStub) {
            Title(id, title, author, subjects, webPage, inLibby).also { titles[id] = it }
        }

        // The free copy goes first to the hold at the front of the line; each place behind waits a loan.
        fun free(t: Title) = 1 - t.lent.size
        fun available(t: Title) = (free(t) - t.line.size).coerceAtLeast(0)
        fun ready(t: Title, cardId: String) = t.line.indexOf(cardId) in 0 until free(t)
        fun wait(t: Title, place: Int) = if (place <= free(t)) 0 else (place - free(t)) * days
    }

    class Account { val cards = LinkedHashMap<String, Card>() }
    class Card(val patron: Patron, var name: String, var authorized: Long)
    private class Code(val chip: String, val at: Long, var blessing: String? = null)

    fun library(name: String, key: String, websiteId: String, city: String = "", external: Boolean = false, loanLimit: Int = 5): Library =
        synchronized(this) { Library(name, key, websiteId, city, external, loanLimit).also { libraries += it } }

    /** Fulfils a setup code the way Libby on another device does, for an account signed in with [cards]. */
    fun fulfil(code: String, vararg cards: Patron) = synchronized(this) {
        val c = codes[code.replace(" ", "")]?.takeIf { now() - it.at < CODE_LIFE_MS } ?: error("no live setup code $code")
        val other = Account()
        for (p in cards) other.cards[p.cardId] = Card(p, p.library.name, now())
        c.blessing = UUID.randomUUID().toString().also { blessings[it] = other }
    }

    /** Forgets the chip behind [identity], as Libby does with one it lost track of. */
    fun lose(identity: String) = synchronized(this) { chips.remove(claims(identity)?.getJSONObject("chip")?.getString("id")) }

    fun start(): LibbyStub {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { x -> reply(x) }
        server.start()
        for (host in HOSTS) Hosts.route(host, server.address.port)
        return this
    }

    /** Stops serving; Libby's hosts stay routed here, so they are unreachable rather than real. */
    fun stop() = server.stop(0)

    private class Call(val method: String, val path: List<String>, val query: Map<String, String>, val body: String, val bearer: String) {
        val json get() = if (body.isBlank()) JSONObject() else JSONObject(body)
    }

    private class Answer(val code: Int, val body: ByteArray, val type: String = "application/json", val location: String? = null)

    private fun reply(x: HttpExchange) {
        val uri = x.requestURI
        val call = Call(x.requestMethod, uri.rawPath.split('/').drop(1).map(::dec), form(uri.rawQuery.orEmpty()),
            x.requestBody.readBytes().toString(Charsets.UTF_8),
            x.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer "))
        val a = try { synchronized(this) { answer(call) } } catch (e: Exception) { json(500, JSONObject().put("result", e.toString())) }
        a.location?.let { x.responseHeaders.add("Location", it) }
        x.responseHeaders.add("Content-Type", a.type)
        x.sendResponseHeaders(a.code, if (a.body.isEmpty()) -1 else a.body.size.toLong())
        x.responseBody.use { it.write(a.body) }
    }

    private fun answer(c: Call): Answer {
        while (calls.isNotEmpty() && now() - calls.first() > 60_000) calls.removeFirst()
        if (calls.size >= perMinute) return json(429, word("whoa"))
        calls.addLast(now())
        val p = c.path
        return when {
            p[0] == "autocomplete" -> locate(p[1])
            p[0] == "v2" -> thunder(c, libraries.find { it.key == p[2] } ?: return json(404, word("not_found")))
            p == listOf("chip") -> mint(c)
            p[0] == "auth" && p[1] == "link" && c.method == "GET" -> libraryPage(c, p[2])
            p[0] == "auth" && p[1] == "library" -> libraryAnswer(c, p[2])
            p[0] == "download" -> download(p[1], p[2])
            p[0] == "read" -> read(c, p)
            p[0] == "_d" -> Answer(200, (if (p.last() == "reader.css") READER_CSS else READER_JS).toByteArray(),
                if (p.last() == "reader.css") "text/css" else "application/javascript")
            else -> asCaller(c)
        }
    }

    // ---- locate ----

    private fun locate(q: String): Answer {
        val found = libraries.filter { q.lowercase() in it.name.lowercase() || q.lowercase() in it.city.lowercase() }
        return json(200, JSONObject().put("branches", JSONArray(found.map { l ->
            JSONObject().put("city", l.city).put("systems", JSONArray().put(
                JSONObject().put("websiteId", l.websiteId).put("name", l.name).put("fulfillmentId", l.key)))
        })))
    }

    // ---- thunder ----

    private fun thunder(c: Call, l: Library): Answer {
        val p = c.path
        if (p.size == 5 && p[4] != "availability") {
            val t = l.titles[p[4]] ?: return json(404, JSONObject().put("errorCode", "NotFound"))
            return json(200, hit(l, t).put("description", "<p>${t.title}, by ${t.author}.</p>"))
        }
        if (p.size == 5) {
            val ids = c.json.getJSONArray("ids")
            return json(200, JSONObject().put("items", JSONArray((0 until ids.length()).mapNotNull { l.titles[ids.getString(it)] }.map { hit(l, it) })))
        }
        val q = c.query["query"].orEmpty().lowercase()
        var found = l.titles.values.filter { t -> listOf(t.title, t.author).any { q in it.lowercase() } || t.subjects.any { q in it.lowercase() } }
        c.query["subject"]?.let { s -> found = found.filter { t -> t.subjects.any { subjectId(it) == s } } }
        if (c.query["showOnlyAvailable"] == "true") found = found.filter { l.available(it) > 0 }
        found = when (c.query["sortBy"]) {
            "newlyadded" -> found.reversed()
            "mostpopular" -> found.sortedByDescending { it.lent.size + it.line.size }
            else -> found
        }
        val page = c.query["page"]?.toInt() ?: 1
        val per = c.query["perPage"]?.toInt() ?: 24
        val o = JSONObject().put("totalItems", found.size)
            .put("items", JSONArray(found.drop((page - 1) * per).take(per).map { hit(l, it) }))
            .put("links", JSONObject().apply { if (page * per < found.size) put("next", JSONObject().put("page", page + 1)) })
        if (c.query["includeFacets"] != "false") o.put("facets", JSONObject().put("subjects", JSONObject().put("items",
            JSONArray(found.flatMap { it.subjects }.groupingBy { it }.eachCount().map { (s, n) ->
                JSONObject().put("id", subjectId(s)).put("name", s).put("totalItems", n) }))))
        return json(200, o)
    }

    /** A title as the catalog shows it, with its copies and line. */
    private fun hit(l: Library, t: Title) = title(t)
        .put("isAvailable", l.available(t) > 0).put("availableCopies", l.available(t)).put("ownedCopies", 1)
        .put("holdsCount", t.line.size).put("estimatedWaitDays", l.wait(t, t.line.size + 1))
        .put("isHoldable", true).put("isOwned", true).put("luckyDayAvailableCopies", 0)

    private fun title(t: Title) = JSONObject().put("id", t.id).put("title", t.title).put("firstCreatorName", t.author)
        .put("type", if (t.inLibby) JSONObject().put("id", "magazine").put("name", "Magazine") else JSONObject().put("id", "ebook").put("name", "eBook"))
        .put("formats", if (t.inLibby) JSONArray().put(JSONObject().put("id", "magazine-overdrive").put("name", "Libby magazine"))
            else JSONArray().put(JSONObject().put("id", EPUB).put("name", "EPUB ebook")).put(JSONObject().put("id", "ebook-overdrive").put("name", "Libby ebook")))
        .put("subjects", JSONArray(t.subjects.map { JSONObject().put("id", subjectId(it)).put("name", it) }))

    private fun subjectId(name: String) = name.lowercase().replace(' ', '-')

    // ---- identities ----

    /** A new identity for the chip named in the query when its token is this stand-in's; otherwise a new chip. */
    private fun mint(c: Call): Answer {
        val asked = claims(c.bearer)?.getJSONObject("chip")?.getString("id")
            ?.takeIf { it in chips && it.substringBefore('-') == c.query["chip"] }
        val chip = asked ?: UUID.randomUUID().toString().also { chips[it] = Account() }
        return json(200, JSONObject().put("identity", jwt(JSONObject().put("chip", JSONObject().put("id", chip))
            .put("iat", now() / 1000).put("exp", (now() + TOKEN_LIFE_MS) / 1000))))
    }

    private fun jwt(claims: JSONObject): String {
        val head = b64("""{"alg":"HS256","typ":"JWT"}""".toByteArray()) + "." + b64(claims.toString().toByteArray())
        return "$head.${b64(sign(head))}"
    }

    /** The claims of a token this stand-in signed, or null. */
    private fun claims(token: String): JSONObject? {
        val parts = token.split('.')
        if (parts.size != 3 || b64(sign(parts[0] + "." + parts[1])) != parts[2]) return null
        return JSONObject(String(Base64.getUrlDecoder().decode(parts[1])))
    }

    private fun sign(s: String) = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }.doFinal(s.toByteArray())
    private fun b64(b: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(b)

    // ---- calls made under an identity ----

    private fun asCaller(c: Call): Answer {
        val claims = claims(c.bearer) ?: return json(401, word("unauthorized"))
        if (claims.getLong("exp") * 1000 < now()) return json(401, word("expired"))
        val chip = claims.getJSONObject("chip").getString("id")
        val account = chips[chip] ?: return json(403, word("missing_chip"))
        val p = c.path
        if (p[0] == "open") return open(account, p[3], p[5])
        if (p[0] == "card") {
            val card = account.cards[p[1]] ?: return json(404, word("not_found"))
            if (p.size == 2) {
                if (c.method == "DELETE") account.cards.remove(p[1]) else card.name = c.query.getValue("card_name")
                return json(200, JSONObject())
            }
            val l = card.patron.library
            val t = l.titles[p[3]] ?: return json(404, word("not_found"))
            return if (p[2] == "hold") hold(c, card, t) else loan(c, card, t)
        }
        return when (p.joinToString("/")) {
            "chip/clone/code" -> setupCode(c.query["code"].orEmpty(), chip)
            "chip/clone" -> { chips[chip] = blessings.remove(c.json.optString("blessing")) ?: return json(400, word("bad_blessing"))
                json(200, word("cloned")) }
            "chip/sync" -> json(200, sync(account))
            "auth/forms/${p.getOrNull(2)}" -> forms(libraries.find { it.websiteId == p[2] } ?: return json(404, word("not_found")))
            "auth/link/${p.getOrNull(2)}" -> signIn(c, account, libraries.find { it.websiteId == p[2] } ?: return json(404, word("not_found")))
            "auth/link/${p.getOrNull(2)}/return" -> added(account, tickets.remove(c.query["ticket"]) ?: return json(400, word("bad_ticket")))
            else -> json(404, word("not_found"))
        }
    }

    private fun setupCode(code: String, chip: String): Answer {
        if (code.isEmpty()) {
            val fresh = (10_000_000 + (Math.random() * 89_999_999).toInt()).toString()
            codes[fresh] = Code(chip, now())
            return json(200, JSONObject().put("code", fresh).put("expiry", iso(now() + CODE_LIFE_MS)))
        }
        val c = codes[code]?.takeIf { it.chip == chip } ?: return json(404, word("not_found"))
        return json(200, when {
            c.blessing != null -> word("fulfilled").put("blessing", c.blessing)
            now() - c.at >= CODE_LIFE_MS -> word("expired")
            else -> word("waiting")
        })
    }

    private fun sync(a: Account): JSONObject {
        val loans = JSONArray(); val holds = JSONArray(); val summary = JSONObject()
        for ((id, card) in a.cards) {
            val l = card.patron.library
            for (t in l.titles.values) {
                if (id in t.lent) loans.put(lent(t, id))
                if (id in t.line) holds.put(held(l, t, id))
            }
            summary.put(id, JSONObject().put("loans", "done").put("holds", "done"))
        }
        return word("synchronized").put("cards", JSONArray(a.cards.map { (id, card) -> card(id, card) }))
            .put("loans", loans).put("holds", holds).put("summary", summary)
    }

    private fun card(id: String, c: Card): JSONObject {
        val l = c.patron.library
        return JSONObject().put("cardId", id).put("advantageKey", l.key).put("cardName", c.name)
            .put("library", JSONObject().put("name", l.name).put("websiteId", l.websiteId))
            .put("limits", JSONObject().put("loan", l.loanLimit).put("hold", l.holdLimit))
            .put("counts", JSONObject().put("loan", l.titles.values.count { id in it.lent }).put("hold", l.titles.values.count { id in it.line }))
            .put("lendingPeriods", JSONObject().put("book", periods(l)))
            .put("ilsName", l.key).put("username", c.patron.username).put("authorizeDate", iso(c.authorized))
    }

    private fun periods(l: Library) = JSONObject().put("options", JSONArray(listOf(7, 14, 21).map { JSONArray().put(it).put("days") }))
        .put("preference", JSONArray().put(l.days).put("days"))

    private fun lent(t: Title, cardId: String) = title(t).put("cardId", cardId)
        .put("expireDate", iso(t.lent.getValue(cardId))).put("renewableOn", iso(t.lent.getValue(cardId) - RENEW_WINDOW_MS))

    private fun held(l: Library, t: Title, cardId: String) = title(t).put("cardId", cardId)
        .put("isAvailable", l.ready(t, cardId)).put("holdListPosition", t.line.indexOf(cardId) + 1).put("holdsCount", t.line.size)
        .put("ownedCopies", 1).put("estimatedWaitDays", l.wait(t, t.line.indexOf(cardId) + 1))

    private fun hold(c: Call, card: Card, t: Title): Answer {
        val l = card.patron.library; val id = card.patron.cardId
        if (c.method == "DELETE") return if (t.line.remove(id)) json(200, JSONObject()) else json(404, word("not_found"))
        if (id !in t.line) {
            if (l.titles.values.count { id in it.line } >= l.holdLimit) return refused("PatronHasExceededHoldLimit", "You have reached your hold limit.")
            t.line += id
        }
        return json(200, JSONObject().put("hold", held(l, t, id)))
    }

    private fun loan(c: Call, card: Card, t: Title): Answer {
        val l = card.patron.library; val id = card.patron.cardId
        val p = c.path
        when {
            p.size == 5 -> return json(200, periods(l))
            p.size == 6 -> return if (id in t.lent && p[5] == EPUB) Answer(302, ByteArray(0), location = "$SENTRY/download/$id/${t.id}")
                else json(404, word("not_found"))
            c.method == "DELETE" -> if (t.lent.remove(id) == null) return json(404, word("not_found"))
            c.method == "PUT" -> {
                val end = t.lent[id] ?: return json(404, word("not_found"))
                if (now() < end - RENEW_WINDOW_MS || t.line.isNotEmpty()) return refused("TitleNotRenewable", "This title can't be renewed now.")
                t.lent[id] = end + c.json.optInt("period", l.days) * DAY_MS
            }
            id !in t.lent -> {
                if (l.titles.values.count { id in it.lent } >= l.loanLimit)
                    return refused("PatronHasExceededCheckoutLimit", "You have reached your checkout limit.")
                if (!l.ready(t, id) && l.available(t) == 0) return refused("TitleNoLongerAvailable", "No copy is free.")
                t.line.remove(id)
                t.lent[id] = now() + c.json.optInt("period", l.days) * DAY_MS
            }
        }
        return json(200, if (id in t.lent) lent(t, id) else JSONObject())
    }

    private fun download(cardId: String, titleId: String): Answer {
        val t = libraries.firstNotNullOfOrNull { it.titles[titleId] }?.takeIf { cardId in it.lent } ?: return json(404, word("not_found"))
        return if (t.webPage) page("<h1>${t.title}</h1><p>Open this loan in Libby.</p>") else Answer(200, epub(t), "application/epub+zip")
    }

    /** The title as a one-chapter EPUB. */
    private fun epub(t: Title): ByteArray {
        val f = File.createTempFile("libby", ".epub")
        try {
            return Epubs.make(f, t.title, t.author, listOf("Chapter One" to listOf("${t.title}, by ${t.author}, begins here."))).readBytes()
        } finally {
            f.delete()
        }
    }

    // ---- reading in the web reader ----

    /** A read pass for a title lent to the card: the reader's address and the pass that goes with it. */
    private fun open(a: Account, cardId: String, titleId: String): Answer {
        val t = a.cards[cardId]?.patron?.library?.titles?.get(titleId)?.takeIf { cardId in it.lent } ?: return json(404, word("not_found"))
        val pass = UUID.randomUUID().toString().also { readPasses[it] = t }
        return json(200, JSONObject().put("urls", JSONObject().put("web", "$READER/read/${t.id}"))
            .put("message", "pass=$pass").put("expires", iso(now() + 60 * 60_000L)))
    }

    /** The reader page for a live pass, and the book's parts, one a page, that its script fetches. */
    private fun read(c: Call, p: List<String>): Answer {
        val t = libraries.firstNotNullOfOrNull { it.titles[p[1]] } ?: return json(404, word("not_found"))
        if (p.size == 3) return Answer(200, "<h2>Chapter ${p[2]}</h2><p>${xml(t.title)}, by ${xml(t.author)}: part ${p[2]} of $PARTS.</p>"
            .toByteArray(), "text/html")
        if (readPasses[c.query["pass"]] !== t) return Answer(403, "<p>This read pass is not good.</p>".toByteArray(), "text/html")
        return page("<h1>${xml(t.title)}</h1><div id=\"page\" data-parts=\"$PARTS\" data-base=\"/read/${t.id}\"></div>" +
            "<link rel=\"stylesheet\" href=\"$STATIC/reader.css\"><script src=\"$STATIC/reader.js\"></script>")
    }

    // ---- signing in ----

    private fun forms(l: Library) = json(200, JSONObject()
        .put("forms", JSONArray().put(JSONObject().put("type", if (l.external) "External" else "Local").put("ilsName", l.key)
            .put("displayName", l.name)
            .put("local", JSONObject().put("username", JSONObject().put("key", "card-number"))
                .put("password", JSONObject().put("enabled", true).put("key", "pin"))))))

    private fun signIn(c: Call, a: Account, l: Library): Answer {
        val b = c.json
        val patron = l.patrons[b.optString("username")]?.takeIf { b.optString("ils") == l.key && it.pin == b.optString("password") }
            ?: return json(401, word("upstream_failure").put("upstream", JSONObject().put("errorCode", "InvalidPatronCredentials")
                .put("userExplanation", "The card number or PIN\nis not right.")))
        return added(a, patron)
    }

    /** Puts the patron's card on the account (again, when it was there) and answers with all its cards. */
    private fun added(a: Account, p: Patron): Answer {
        a.cards.getOrPut(p.cardId) { Card(p, p.library.name, 0) }.authorized = now()
        return json(200, JSONObject().put("cards", JSONArray(a.cards.map { (id, card) -> card(id, card) })))
    }

    /** The library's own sign-in page, which sends the reader back to the continuation with a ticket. */
    private fun libraryPage(c: Call, websiteId: String) = page("""<form method="post" action="/auth/library/$websiteId">""" +
        """<input type="hidden" name="continuation" value="${xml(c.query["continuation"].orEmpty())}">""" +
        """<input name="username"><input name="password" type="password"><button>Sign in</button></form>""")

    private fun libraryAnswer(c: Call, websiteId: String): Answer {
        val f = form(c.body)
        val patron = libraries.find { it.websiteId == websiteId }?.patrons?.get(f["username"])?.takeIf { it.pin == f["password"] }
            ?: return page("<p>That card and PIN are not right.</p>")
        val ticket = UUID.randomUUID().toString().also { tickets[it] = patron }
        return Answer(302, ByteArray(0), location = f.getValue("continuation") + "?continuation=" +
            enc("$SENTRY/auth/link/$websiteId/return?ticket=$ticket"))
    }

    // ---- helpers ----

    private fun refused(code: String, said: String) =
        json(403, word("upstream_failure").put("upstream", JSONObject().put("errorCode", code).put("userExplanation", said)))

    private fun word(result: String) = JSONObject().put("result", result)
    private fun json(code: Int, o: JSONObject) = Answer(code, o.toString().toByteArray())
    private fun page(body: String) = Answer(200, "<!DOCTYPE html><html><body>$body</body></html>".toByteArray(), "text/html")
    private fun iso(ms: Long) = Instant.ofEpochMilli(ms).toString()
    private fun xml(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")
    private fun dec(s: String) = URLDecoder.decode(s, "UTF-8")
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
    private fun form(s: String) = s.split('&').filter { '=' in it }.associate { dec(it.substringBefore('=')) to dec(it.substringAfter('=')) }

    companion object {
        const val SENTRY = "https://sentry.libbyapp.com"
        val HOSTS = listOf("locate.libbyapp.com", "sentry.libbyapp.com", "thunder.api.overdrive.com",
            "read.libbyapp.com", "bflat.read.libbyapp.com")
        const val READER = "https://read.libbyapp.com"
        const val STATIC = "https://bflat.read.libbyapp.com/_d/bifocal-1"
        const val PARTS = 3
        const val READER_CSS = "#page { font: 1.2em serif; margin: 3em 2em; }"
        /** The reader's script: the `reader` object the app's screen asks, over the parts it fetches. */
        const val READER_JS = """
var reader = (function () {
  var page = document.getElementById('page'), parts = +page.dataset.parts, at = 0;
  function pct(i) { return parts > 1 ? Math.round(i * 100 / (parts - 1)) : 100; }
  function part(i) { return page.dataset.base + '/' + (i + 1); }
  function show(i) {
    at = Math.max(0, Math.min(parts - 1, i)); r.turning = true;
    fetch(part(at)).then(function (x) { return x.text(); }).then(function (t) { page.innerHTML = t; r.turning = false; });
  }
  var r = {
    turning: false, kept: null,
    contents: Array.from({length: parts}, function (_, i) { return {label: 'Chapter ' + (i + 1), percent: pct(i)}; }),
    marks: JSON.parse(localStorage.getItem('marks') || '[]'),
    get percent() { return pct(at); },
    get chapter() { return r.contents[at].label; },
    turn: function (d) { show(at + d); },
    go: function (p) { show(Math.round(p * (parts - 1) / 100)); },
    keep: function () {
      r.kept = {done: 0, of: parts};
      for (var i = 0; i < parts; i++) fetch(part(i), {cache: 'reload'}).then(function () { r.kept.done++; });
    }
  };
  show(0);
  return r;
})();
"""
        const val EPUB = "ebook-epub-open"
        const val CODE_LIFE_MS = 60_000L
        const val DAY_MS = 24 * 60 * 60 * 1000L
        const val TOKEN_LIFE_MS = 14 * DAY_MS
        /** A loan can be renewed in its last days. */
        const val RENEW_WINDOW_MS = 3 * DAY_MS
    }
}
