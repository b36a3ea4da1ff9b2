package com.dorlarex.reader.plugin.libby

import android.util.Log
import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.util.Base64
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Libby's services: [LOCATE] for library search, [SENTRY] for the calls made under the reader's
 * identity token, and [THUNDER] for the anonymous catalog.
 */
class LibbyApi(
    private val http: Http,
    private val store: LibbyStore,
    private val log: (String) -> Unit = { Log.i("Libby", it) },
    private val now: () -> Long = System::currentTimeMillis,
) {
    /** A setup code shown while Libby on another device links this reader, with the identity that asked for it. */
    class LinkCode(val code: String, identity: String, val expiresAt: Long) {
        var identity = identity
            internal set
        val shown get() = if (code.length == 8) "${code.substring(0, 4)} ${code.substring(4)}" else code
    }

    /** Where linking stands: still waiting, expired, or linked with the shelf read right after. */
    sealed interface LinkState {
        object Waiting : LinkState
        object Expired : LinkState
        class Linked(val shelf: Shelf) : LinkState
    }

    /** Mints a fresh identity and asks Libby for a setup code under it. */
    fun startLink(): LinkCode {
        val identity = mint(null)
        val result = sentry("GET", "/chip/clone/code?code=&role=pointer", identity = identity, keep = null)
        val code = JSONObject(result).optString("code")
        if (code.isBlank()) throw LibbyError(0, "", "Libby did not give a setup code. Try again in a minute.")
        return LinkCode(code, identity, now() + CODE_LIFE_MS)
    }

    /**
     * Asks whether the other device finished with the code. A client error after the code's life
     * means it expired. Once Libby reports the code fulfilled, the clone is blessed, the new
     * identity stored and the shelf read; a refused shelf read, or a shelf without cards, puts
     * the previous sign-in back.
     */
    @Throws(LibbyError::class, JSONException::class)
    fun checkLink(c: LinkCode): LinkState {
        val keep: (String) -> Unit = { c.identity = it }
        val renewWith: (String) -> String = { mint(it) }
        val result = try {
            JSONObject(sentry("GET", "/chip/clone/code?code=${enc(c.code)}&role=pointer",
                identity = c.identity, keep = keep, renewWith = renewWith))
        } catch (e: LibbyError) {
            if (now() > c.expiresAt && e.result != "whoa" && e.code in 400..499) return LinkState.Expired
            throw linking(e)
        }
        val blessing = result.optString("blessing")
        if (result.optString("result") != "fulfilled" || blessing.isBlank()) {
            return if (now() <= c.expiresAt && result.optString("result") != "expired") LinkState.Waiting else LinkState.Expired
        }
        try {
            sentry("POST", "/chip/clone", json = JSONObject().put("blessing", blessing).toString(),
                identity = c.identity, keep = keep, renewWith = renewWith)
            c.identity = mint(c.identity)
        } catch (e: LibbyError) { throw linking(e) }
        // What the store held before, so a failed link can put it back.
        val identity = store.identity; val saved = store.saved(); val lost = store.lost
        val switched = identity.isNotEmpty() && shortChip(identity) != shortChip(c.identity)
        store.identity = c.identity
        if (switched) store.dropShelf()
        // Reading the shelf back is the test of the link.
        val shelf = try { sync() } catch (e: LibbyError) {
            if (e.code == 401 || e.result == "missing_chip") { undoCheck(identity, saved, lost); throw linking(e) }
            return keptCheck(switched, Shelf.EMPTY)
        } catch (e: IOException) { return keptCheck(switched, Shelf.EMPTY) }
        if (shelf.cards.isEmpty()) {
            undoCheck(identity, saved, lost)
            throw LibbyError(0, "no_cards", NO_CARDS)
        }
        return keptCheck(switched, shelf)
    }

    /** Puts back the sign-in that linking replaced; with none before, the reader is unlinked. */
    private fun undoCheck(identity: String, saved: LibbyStore.Saved, lost: Boolean) {
        if (identity.isEmpty()) { store.unlink(); return }
        store.identity = identity; store.restore(saved)
        if (lost) store.lose(identity)
    }

    /** Linked; when the account changed, the plugin forgets what it held for the old one. */
    private fun keptCheck(switched: Boolean, shelf: Shelf): LinkState {
        if (switched) LibbyPlugin.forget()
        return LinkState.Linked(shelf)
    }

    /** A refused identity during linking reads as a refused reader. */
    private fun linking(e: LibbyError): LibbyError =
        if (e.code == 401 || e.result == "missing_chip") LibbyError(e.code, e.result, LINK_REFUSED) else e

    /** Libraries whose name matches [query], from Libby's public library search. */
    fun findLibraries(query: String): List<LibraryHit> {
        val q = query.trim()
        if (q.isEmpty()) return emptyList()
        // Spaces go into the path as %20, not as the form encoder's +.
        val url = "$LOCATE/autocomplete/${enc(q).replace("+", "%20")}"
        val response = http.send(Http.Request("GET", url, mapOf("Accept" to "application/json"), null))
        log("GET /autocomplete ${response.code}")
        if (response.code == 429 || result(response) == "whoa") {
            store.slowUntil = now() + SLOW_MS
            throw LibbyError(response.code, "whoa", "Libby's library search asked this reader to slow down. Try again in a few minutes.")
        }
        if (response.code !in 200..299) {
            throw LibbyError(response.code, "", "Libby's library search is not answering properly right now (HTTP ${response.code}). Try again later.")
        }
        return try {
            LibraryJson.hits(response.body)
        } catch (e: Exception) {
            throw LibbyError(
                response.code, "",
                "Libby's library search sent an answer this reader could not read.",
            )
        }
    }

    /**
     * Starts adding a card: under the stored identity when linked and not expired, otherwise
     * under a freshly minted one.
     */
    fun beginSignIn(): SignIn = if (store.linked && !store.expired) {
        refreshIfOld(); SignIn(store.identity, false)
    } else SignIn(mint(null), true)

    /**
     * How this library signs its readers in. A client error while asking reads as a temporary
     * failure, not as a refused card; pacing and upgrade refusals keep their own words.
     */
    fun signInForms(s: SignIn, websiteId: String): SignInForms {
        val result = try {
            sentry("GET", "/auth/forms/${enc(websiteId)}",
                identity = s.identity, keep = keeper(s), renewWith = renewer(s))
        } catch (e: LibbyError) {
            throw if (e.code in 400..499 && e.result !in setOf("whoa", "client_upgrade_required")) {
                LibbyError(e.code, e.result, FORMS_FAILED, e.upstream)
            } else e
        }
        return try {
            LibraryJson.forms(websiteId, result)
        } catch (e: Exception) {
            throw LibbyError(0, "", FORMS_FAILED)
        }
    }

    /** Signs a card in with the library's form. [captcha] is the answer to a captcha asked for earlier. */
    fun signIn(s: SignIn, forms: SignInForms, form: SignInForm, username: String, pin: String, captcha: String? = null): Added {
        val before = if (s.fresh) emptySet() else store.shelf().cards.mapTo(HashSet()) { it.id }
        val body = JSONObject().put("ils", form.ils).put("username", username.trim())
        if (form.pinLabel != null) body.put("password", pin)
        if (!captcha.isNullOrBlank()) body.put("captcha", captcha)
        val response = signInCall("/auth/link/${enc(forms.websiteId)}", body.toString(), s)
        if (response.code !in 200..299) throw signInRefused(response, forms.captchaKey, form)
        return signedIn(s, response.body, before)
    }

    /** Finishes a sign-in that went through the library's own page, given where it sent the reader back to. */
    fun completeExternal(s: SignIn, continuation: String): Added {
        val path = continuationPath(continuation)
            ?: throw LibbyError(0, "", "The library's sign-in did not come back the way Libby's does. Try again.")
        val before = if (s.fresh) emptySet() else store.shelf().cards.mapTo(HashSet()) { it.id }
        val response = signInCall(path, null, s)
        if (response.code !in 200..299) throw signInRefused(response, "", null)
        return signedIn(s, response.body, before)
    }

    /** Renames a card on Libby. */
    fun renameCard(cardId: String, name: String) {
        sentry("PUT", "/card/${enc(cardId)}?card_name=${enc(name.trim())}")
    }

    /** Removes a card from Libby. */
    fun removeCard(cardId: String) {
        sentry("DELETE", "/card/${enc(cardId)}")
        store.confirmed(cardId)
    }

    /** Posts a sign-in call, renewing the identity once if Libby lost track of it. */
    @Throws(IOException::class)
    private fun signInCall(path: String, json: String?, s: SignIn): Http.Response {
        var response = sentryRaw("POST", path, json, s.identity)
        if (response.code == 403 && result(response) == "missing_chip") {
            val renewed = renewer(s)(s.identity); keeper(s)(renewed)
            response = sentryRaw("POST", path, json, renewed)
        }
        return response
    }

    /** Keeps a renewed identity on the sign-in, and in the store unless the sign-in is fresh. */
    private fun keeper(s: SignIn): (String) -> Unit = { renewed ->
        val previous = s.identity; s.identity = renewed
        if (!s.fresh) store.swapIdentity(previous, renewed)
    }

    /** A fresh sign-in mints a new identity; one under the stored identity renews it. */
    private fun renewer(s: SignIn): (String) -> String =
        if (s.fresh) { current -> mint(current) } else { current -> renew(current) }

    /** Said plainly when the library refuses the card; pacing states keep their own words. */
    private fun signInRefused(r: Http.Response, captchaKey: String, form: SignInForm?): LibbyError {
        val word = result(r)
        if (word == "captcha_required") return CaptchaNeeded(captchaKey)
        if (word == "communication_failure") return LibbyError(r.code, word, NO_LIBRARY)
        if (word in listOf("whoa", "client_upgrade_required") || r.code >= 500) return error(r)
        if (word == "missing_chip") return LibbyError(r.code, word, REKEYED)
        form ?: return LibbyError(r.code, word, "Libby did not finish signing in with the library. Try again.", upstream(r))
        // The library's own explanation, when it gave one.
        val said = librarySaid(r)
        val refusal = if (form.pinLabel != null) "The library did not accept that card and PIN. Check both and try again."
            else "The library did not accept that card. Check it and try again."
        return LibbyError(r.code, word.ifBlank { "not_accepted" }, refusal + if (said.isNotEmpty()) " It said: \"$said\"" else "", upstream(r))
    }

    /** The library's own explanation of a refusal, cleaned up and cut to 240 characters. */
    private fun librarySaid(r: Http.Response): String = try {
        val said = JSONObject(r.body).optJSONObject("upstream")?.optString("userExplanation").orEmpty()
        val line = said.replace(Regex("<[^>]*>"), " ").replace(Regex("[\\p{Cc}&&[^\\s]]"), "").replace(Regex("\\s+"), " ").trim()
        if (line.length > 240) line.take(237).trimEnd() + "..." else line
    } catch (e: Exception) { "" }

    /**
     * Finishes a sign-in: picks the card it added, removes the cards merged into that one,
     * stores the identity and reads the shelf.
     */
    private fun signedIn(s: SignIn, body: String, before: Set<String>): Added {
        val cards = try { JSONObject(body).optJSONArray("cards") } catch (e: Exception) { null }
        val returned = cards?.let { all -> (0 until all.length()).mapNotNull { all.optJSONObject(it) } }.orEmpty()
        // The most recently authorized card, else one that was not on the shelf before, else the last one.
        val returnedCard = returned.filter { c -> c.optString("authorizeDate").isNotBlank() }.maxByOrNull { c -> c.optString("authorizeDate") }
            ?: returned.firstOrNull { c -> c.optString("cardId").let { it.isNotBlank() && it !in before } }
            ?: returned.lastOrNull()
        val cardId = returnedCard?.optString("cardId").orEmpty()
        // Cards merged into the returned one are removed when they came back with it.
        val presented = returned.mapTo(HashSet()) { it.optString("cardId") }
        returnedCard?.optJSONArray("mergedCardIds")?.let { merged ->
            for (k in 0 until merged.length()) {
                val duplicate = merged.optString(k)
                if (duplicate.isNotBlank() && duplicate != cardId && duplicate in presented) {
                    sentry("DELETE", "/card/${enc(duplicate)}", identity = s.identity, keep = keeper(s), renewWith = renewer(s))
                }
            }
        }
        val fresh = mint(s.identity)
        if (shortChip(fresh) != shortChip(s.identity)) {
            // A different chip answered: the identity this sign-in ran under is no longer the account's.
            if (!s.fresh) store.lose(s.identity)
            throw LibbyError(401, "chip_changed",
                if (s.fresh) "Libby did not keep this sign-in. Try again." else RELINK)
        }
        val previous = s.identity
        s.identity = fresh
        // A fresh sign-in replaces the stored identity; another account's shelf goes with it.
        if (s.fresh) {
            val prior = store.identity; store.identity = fresh
            if (prior.isNotEmpty() && shortChip(prior) != shortChip(fresh)) { store.dropShelf(); LibbyPlugin.forget() }
        } else store.swapIdentity(previous, fresh)
        if (cardId.isNotBlank()) store.confirmed(cardId)
        val shelf = try { sync() } catch (e: LibbyError) {
            // A fresh sign-in whose identity is refused right away is dropped; otherwise the card
            // is in and only this shelf read failed.
            if (s.fresh && (e.code == 401 || e.result == "missing_chip")) {
                store.unlink()
                throw LibbyError(e.code, e.result, "Libby did not keep this sign-in. Try again.")
            }
            return Added(null, store.shelf())
        } catch (e: IOException) { return Added(null, store.shelf()) }
        if (s.fresh && shelf.cards.isEmpty()) {
            store.unlink()
            throw LibbyError(0, "no_cards", "Libby signed in but sent no library card back. Try again in a minute.")
        }
        return Added(shelf.card(cardId), shelf)
    }

    /** The card a sign-in added, when known, and the shelf after it. */
    class Added(val card: Card?, val shelf: Shelf)

    /** One anonymous call to the catalog. [path] is relative to [THUNDER]. */
    @Throws(IOException::class)
    private fun catalog(method: String, path: String, json: String? = null): Http.Response {
        val response = http.send(Http.Request(method, "$THUNDER$path",
            mapOf("Accept" to "application/json"), json))
        log(listOf(method, path.substringBefore('?'), response.code.toString(), catalogWord(response))
            .filter { it.isNotBlank() }.joinToString(" "))
        return response
    }

    /** What the catalog says when it says no, kept apart from identity so the two failures read differently. */
    private fun catalogError(r: Http.Response, notFound: String, refused: String): LibbyError = when {
        r.code == 429 || result(r) == "whoa" || catalogWord(r) == "whoa" -> {
            store.slowUntil = now() + SLOW_MS
            LibbyError(r.code, "whoa", "The library's catalog asked this reader to slow down. Try again in a few minutes.", catalogWord(r))
        }
        r.code >= 500 -> LibbyError(r.code, "", "The library's catalog is not answering properly right now (HTTP ${r.code}). Try again later.", catalogWord(r))
        r.code == 404 -> LibbyError(r.code, "", notFound, catalogWord(r))
        else -> LibbyError(r.code, "", "$refused (HTTP ${r.code}).", catalogWord(r))
    }

    /** The word a refused catalog call answers with, or "" when it did not fail. */
    private fun catalogWord(r: Http.Response): String = if (r.code in 200..299) ""
        else try { JSONObject(r.body).let { word(it.opt("errorCode")).ifBlank { word(it.opt("result")) } } }
        catch (e: Exception) { "" }

    /** Reads the shelf and stores it, unless the account changed while it was read. */
    fun sync(): Shelf {
        refreshIfOld()
        // The identity this sync is for, read before the call.
        val identity = store.identity
        val body = sentry("GET", "/chip/sync")
        val result = JSONObject(body)
        if (result.optString("result") != "synchronized") {
            throw LibbyError(0, result.optString("result"), "Libby did not send your shelf. Try Refresh.")
        }
        if (!store.putShelfIf(shortChip(identity), body))
            throw LibbyError(0, "changed", "Libby's account on this reader changed meanwhile. Tap Refresh.")
        return LibbyJson.shelf(body)
    }

    /** One page of ebooks in [card]'s library. */
    fun search(
        card: Card, query: String, page: Int = 1, filters: SearchFilters = SearchFilters(), subject: String = "",
    ): SearchPage {
        if (card.libraryKey.isBlank())
            throw LibbyError(0, "", "This card's library is not known yet. Refresh, then search again.")
        val url = buildString {
            append("$THUNDER/libraries/${enc(card.libraryKey)}/media?")
            if (query.isNotBlank()) append("query=${enc(query)}&")
            append("mediaTypes=ebook&page=$page&perPage=$PER_PAGE")
            if (subject.isNotBlank()) append("&subject=${enc(subject)}")
            if (filters.availableOnly) append("&showOnlyAvailable=true")
            // Relevance unless a sort was chosen; no facets.
            append("&sortBy=${enc(filters.sort.ifBlank { SearchFilters.RELEVANCE })}&includeFacets=false&x-client-id=dewey")
        }
        val response = catalog("GET", url.removePrefix(THUNDER))
        if (response.code !in 200..299)
            throw catalogError(response,
                "The catalog does not know this card's library. Refresh, then search again.",
                "The library's catalog could not run that search")
        return try {
            LibbyJson.searchPage(response.body, page, PER_PAGE, filters)
        } catch (e: JSONException) {
            throw LibbyError(response.code, "", UNREADABLE)
        }
    }

    /** The subjects [card]'s library sorts its ebooks by. */
    fun subjects(card: Card): List<Subject> {
        if (card.libraryKey.isBlank())
            throw LibbyError(0, "", "This card's library is not known yet. Refresh, then try again.")
        val response = catalog("GET",
            "/libraries/${enc(card.libraryKey)}/media?mediaTypes=ebook&page=1&perPage=1&x-client-id=dewey")
        if (response.code !in 200..299)
            throw catalogError(response, "The catalog does not know this card's library. Refresh, then try again.",
                "The library's catalog did not send its subjects")
        return try {
            LibbyJson.subjects(response.body)
        } catch (e: JSONException) {
            throw LibbyError(response.code, "", UNREADABLE)
        }
    }

    /** Availability of [ids] in the library, asked for in batches of [AVAILABILITY_BATCH]. */
    fun availability(libraryKey: String, ids: List<String>): Map<String, Availability> {
        if (libraryKey.isBlank()) return emptyMap()
        val result = linkedMapOf<String, Availability>()
        for (batch in ids.filter { it.isNotBlank() }.distinct().chunked(AVAILABILITY_BATCH)) {
            val response = catalog("POST",
                "/libraries/${enc(libraryKey)}/media/availability?x-client-id=dewey",
                JSONObject().put("ids", JSONArray(batch)).toString())
            if (response.code !in 200..299)
                throw catalogError(response, "The library's catalog does not know one of these titles.",
                    "The library's catalog did not say what it has")
            // An unreadable answer adds nothing rather than failing the whole call.
            result += try { LibbyJson.availability(response.body) } catch (e: Exception) { emptyMap() }
        }
        return result
    }

    /** One title's details from [card]'s library. */
    fun title(card: Card, titleId: String): TitleInfo {
        if (card.libraryKey.isBlank())
            throw LibbyError(0, "", "This card's library is not known yet. Refresh, then try again.")
        val response = catalog("GET",
            "/libraries/${enc(card.libraryKey)}/media/${enc(titleId)}?x-client-id=dewey")
        if (response.code !in 200..299)
            throw catalogError(response, "The library's catalog does not have this title any more.",
                "The library's catalog did not send this title")
        return try {
            LibbyJson.info(JSONObject(response.body))
        } catch (e: Exception) {
            throw LibbyError(response.code, "", "Libby did not send this title's details.")
        }
    }

    /** A title's kind as the catalog states it now; a borrow does not go ahead without it. */
    fun kindOf(card: Card, titleId: String): String {
        if (card.libraryKey.isBlank())
            throw LibbyError(0, "", "This card's library is not known yet. Refresh, then try again.")
        val response = try {
            catalog("GET", "/libraries/${enc(card.libraryKey)}/media/${enc(titleId)}?x-client-id=dewey")
        } catch (e: IOException) { throw LibbyError(0, "", KIND_UNKNOWN) }
        if (response.code == 429 || result(response) == "whoa")
            throw catalogError(response, KIND_UNKNOWN, KIND_UNKNOWN)
        if (response.code !in 200..299)
            throw LibbyError(response.code, "", KIND_UNKNOWN)
        val kind = try { JSONObject(response.body).optJSONObject("type")?.optString("id").orEmpty() } catch (e: Exception) { "" }
        return kind.ifBlank { throw LibbyError(response.code, "", KIND_UNKNOWN) }
    }

    /** Places a hold and returns the line position Libby reports, if any. */
    fun placeHold(card: Card, titleId: String): Int? =
        LibbyJson.lineFrom(sentry("POST", "/card/${enc(card.id)}/hold/${enc(titleId)}",
            json = JSONObject().put("days_to_suspend", 0).toString()))

    fun cancelHold(cardId: String, titleId: String) { sentry("DELETE", "/card/${enc(cardId)}/hold/${enc(titleId)}") }

    /** The loan periods Libby offers for this title on this card; none when the answer cannot be read. */
    fun periods(cardId: String, titleId: String): Periods {
        val response = sentry("GET", "/card/${enc(cardId)}/loan/${enc(titleId)}/periods")
        return try { LibbyJson.periods(JSONObject(response)) } catch (e: Exception) { Periods.NONE }
    }

    /**
     * Loan periods for a borrow: those Libby offers, else the card's period for [kind], else none.
     * Pacing, identity and upgrade refusals are passed on.
     */
    fun loanPeriods(card: Card, titleId: String, kind: String): Periods {
        val live = try { periods(card.id, titleId) }
        catch (e: LibbyError) {
            if (e.result == "whoa" || e.result == "missing_chip" || e.result == "client_upgrade_required")
                throw e
            if (e.code == 401 && !cardRefused(e)) throw e
            Periods.NONE
        }
        if (live.preferred != null) return live
        return card.period(kind)?.let { Periods.one(it) } ?: Periods.NONE
    }

    /** The preferred loan period for a borrow. */
    fun loanPeriod(card: Card, titleId: String, kind: String) = loanPeriods(card, titleId, kind).preferred

    /** Borrows a title, asking the catalog for its kind when [info] has none; null when the answer cannot be read. */
    fun borrow(card: Card, info: TitleInfo, luckyDay: Boolean, period: Period?): Loan? {
        val kind = info.kind.ifBlank { kindOf(card, info.id) }
        val response = sentry("POST", "/card/${enc(card.id)}/loan/${enc(info.id)}",
            json = loanBody(kind, luckyDay, period))
        return LibbyJson.lent(response, info.copy(kind = kind), card.id)
    }

    /** Renews a loan with the same body a borrow sends, without Lucky Day; null when the answer cannot be read. */
    fun renew(card: Card, info: TitleInfo, period: Period?): Loan? {
        val kind = info.kind.ifBlank { kindOf(card, info.id) }
        val response = sentry("PUT", "/card/${enc(card.id)}/loan/${enc(info.id)}",
            json = loanBody(kind, false, period))
        return LibbyJson.lent(response, info.copy(kind = kind), card.id)
    }

    /** The body of a borrow or a renewal. */
    private fun loanBody(kind: String, luckyDay: Boolean, period: Period?): String {
        val body = JSONObject()
        // The period goes as a pair or not at all.
        if (period != null) body.put("period", period.n).put("units", period.unit)
        return body.put("title_format", kind).put("lucky_day", if (luckyDay) 1 else 0).put("reporting_context",
            JSONObject(linkedMapOf("clientName" to "Dewey", "clientVersion" to "".removePrefix(""), "environment" to "charlie"))).toString()
    }

    fun returnLoan(cardId: String, titleId: String) { sentry("DELETE", "/card/${enc(cardId)}/loan/${enc(titleId)}") }

    /** The https download address for a loan's format, from a redirect or from the fulfill answer. */
    @Throws(LibbyError::class, IOException::class)
    fun downloadUrl(cardId: String, titleId: String, formatId: String): String {
        val path = "/card/${enc(cardId)}/loan/${enc(titleId)}/fulfill/${enc(formatId)}"
        var response = sentryRaw("GET", path, null)
        if (response.code == 403 && result(response) == "missing_chip") {
            val current = store.identity; store.swapIdentity(current, renew(current))
            response = sentryRaw("GET", path, null)
        }
        if (response.code in 300..399) response.location?.takeIf { it.startsWith("https://") }
            ?.let { return it }
        if (response.code !in 200..299) throw error(response, path)
        return (try { JSONObject(response.body).optJSONObject("fulfill")?.optString("href") } catch (e: Exception) { null })
            .orEmpty().takeIf { it.startsWith("https://") }
            ?: throw LibbyError(response.code, "", "Libby did not give a download for this book.")
    }

    /**
     * An address that opens [cardId]'s loan [titleId] in Libby's web reader, and when it expires.
     * @param kind the loan's kind, turned into Libby's route word by [openKind].
     */
    @Throws(LibbyError::class, JSONException::class)
    fun openLoan(cardId: String, titleId: String, kind: String = "ebook"): ReadPass {
        refreshIfOld()
        val open = JSONObject(sentry("GET", "/open/${openKind(kind)}/card/${enc(cardId)}/title/${enc(titleId)}"))
        val web = open.optJSONObject("urls")?.optString("web").orEmpty()
        // The message is appended to this address, so the address has to be Libby's.
        val message = open.optString("message").takeUnless { it.isBlank() }.takeIf { isLibbyHost(web) }
            ?: throw LibbyError(0, "", "Libby did not open this book. Try again, or read it in Libby.")
        val expires = open.optString("expires").takeIf { it.isNotBlank() }
            ?.let { try { LibbyJson.expiry(it) } catch (e: Exception) { 0L } } ?: 0L
        return ReadPass(url = "$web${if ('?' in web) "&" else "?"}${message.removePrefix("?")}", expires = expires)
    }

    /**
     * Throws when this reader is not linked or its identity expired; renews the identity when it
     * expires within [within] milliseconds.
     */
    fun refreshIfOld(within: Long = 2 * DAY_MS) {
        val before = store.identity
        if (before.isEmpty()) throw LibbyError(401, "", NOT_LINKED)
        val expiry = claims(before)?.optLong("exp") ?: 0L
        if (expiry > 0 && expiry * 1000 < now())
            throw LibbyError(401, "expired", RELINK)
        if (expiry > 0 && expiry * 1000 - now() < within)
            store.swapIdentity(before, renew(before))
    }

    /** A new identity for the same chip; when another chip answers, the link is lost. */
    private fun renew(current: String): String {
        val renewed = mint(current)
        if (shortChip(renewed) != shortChip(current)) {
            store.lose(current)
            throw LibbyError(401, "chip_changed", RELINK)
        }
        return renewed
    }

    /** Asks Libby for an identity, for the chip of [current] when there is one. */
    private fun mint(current: String?): String {
        val chip = current?.let { shortChip(it) }?.let { "&chip=" + enc(it) }.orEmpty()
        val result = JSONObject(sentry("POST", "/chip?c=" + enc(ANON_SEED) + "" + chip,
            identity = current.orEmpty(), keep = null,
            extra = mapOf("Accept-Language" to checkValue(current))))
        return result.optString("identity").ifBlank {
            throw LibbyError(0, "", "Libby did not answer as expected. Try again in a minute.")
        }
    }

    /**
     * One call to [SENTRY] that throws on any answer outside 2xx. When [keep] is given, a
     * missing_chip refusal renews the identity once, keeps the new one and retries.
     */
    private fun sentry(
        method: String, path: String, json: String? = null, identity: String = store.identity,
        keep: ((String) -> Unit)? = { store.swapIdentity(identity, it) },
        renewWith: (String) -> String = { renew(it) }, extra: Map<String, String> = emptyMap(),
    ): String {
        var response = sentryRaw(method, path, json, identity, extra)
        if (keep != null && response.code == 403 && result(response) == "missing_chip" && identity.isNotEmpty()) {
            val renewed = renewWith(identity); keep(renewed)
            response = sentryRaw(method, path, json, renewed, extra)
        }
        if (response.code !in 200..299) throw error(response, path)
        return response.body
    }

    /** One call to [SENTRY], answered whatever its status; only transport throws. */
    @Throws(IOException::class)
    private fun sentryRaw(
        method: String, path: String, json: String?, identity: String = store.identity,
        extra: Map<String, String> = emptyMap(),
    ): Http.Response {
        val headers = LinkedHashMap(AS_LIBBYS_PAGE)
        headers.putAll(extra)
        if (identity.isNotEmpty()) headers["Authorization"] = "Bearer $identity"
        val response = http.send(Http.Request(method, "$SENTRY$path", headers, json))
        log(listOf(method, path.substringBefore('?'), response.code.toString(), result(response), upstream(response))
            .filter { it.isNotBlank() }.joinToString(" "))
        return response
    }

    /** The error for a failed [SENTRY] call; a "whoa" also starts the slow-down. */
    private fun error(r: Http.Response, path: String = ""): LibbyError {
        val result = result(r)
        val upstream = upstream(r)
        val message = when {
            result == "whoa" -> { store.slowUntil = now() + SLOW_MS
                "Libby asked this reader to slow down. Try again in a few minutes." }
            r.code >= 500 -> "Libby is not answering properly right now (HTTP ${r.code}). Try again later."
            result == "client_upgrade_required" -> "Libby has changed how it talks to readers. This plugin needs an update."
            cardRefused(r.code, upstream) -> cardRefusal(path)
            result == "missing_chip" || r.code == 401 -> NOT_LINKED
            r.code == 404 -> "Libby does not have that any more. Refresh to see your shelf as it is."
            result.isBlank() && upstream.isBlank() -> "Libby refused that (HTTP ${r.code})."
            else -> refusal(result, upstream)
        }
        return LibbyError(r.code, result, message, upstream)
    }

    private fun result(r: Http.Response) = try { JSONObject(r.body).optString("result") } catch (e: Exception) { "" }

    /** The message for a card its library refused, named when the shelf knows it; the card is marked refused. */
    private fun cardRefusal(path: String): String {
        val card = CARD_IN_PATH.find(path)?.groupValues?.get(1)
        if (card != null) store.refuse(card)
        val named = card?.let { store.shelf().card(it)?.name }
        return "${named ?: "Your library"}$CARD_REFUSED"
    }

    /** The word naming what refused upstream, or "". */
    private fun upstream(r: Http.Response) = try { word(JSONObject(r.body).opt("upstream")) } catch (e: Exception) { "" }

    /**
     * A word from a value: a string matching [WORD], the first word under a known key of an
     * object, or the first word in an array; "" for anything else.
     */
    private fun word(v: Any?): String = when (v) {
        is String -> v.trim().takeIf { it matches WORD }.orEmpty()
        is JSONObject -> KEYS_SEEN.firstNotNullOfOrNull { key -> word(v.opt(key)).takeIf { it.isNotBlank() } }.orEmpty()
        is JSONArray -> (0 until v.length()).firstNotNullOfOrNull { index -> word(v.opt(index)).takeIf { it.isNotBlank() } }.orEmpty()
        else -> ""
    }

    /** A failed call: HTTP status, Libby's result word and the upstream word, with the message to show. */
    open class LibbyError(val code: Int, val result: String, message: String, val upstream: String = "") : Exception(message)

    /** Sign-in wants a captcha; [key] identifies it. */
    class CaptchaNeeded(val key: String) : LibbyError(401, "captcha_required",
        "Libby wants to check that a person is signing in.")

    /** An address for Libby's web reader and when it stops working. */
    class ReadPass(val url: String, val expires: Long)

    /** The identity a sign-in runs under; [fresh] when it is not the stored one. */
    class SignIn(identity: String, val fresh: Boolean) {
        var identity = identity
            internal set
    }

    companion object {
        /** Libby's captcha page, coming back to [SIGN_IN_RETURN]. */
        fun checkPage(key: String) = "$SENTRY/auth/captcha?key=${enc(key)}&continuation=${enc(SIGN_IN_RETURN)}"

        /** The library's own sign-in page, coming back to [SIGN_IN_RETURN]. */
        fun libraryPage(websiteId: String, ils: String) =
            "$SENTRY/auth/link/" + enc(websiteId) + "?ils=" + enc(ils) + "&continuation=" + enc(SIGN_IN_RETURN)

        /** The /auth/ path on [SENTRY] a continuation points to, or null. */
        fun continuationPath(continuation: String): String? {
            var c = continuation.trim()
            try { // A continuation that cannot be read is a failed sign-in, not a crash.
                if (c.startsWith("https://") || c.startsWith("//")) {
                    if (c.startsWith("//")) c = "https:$c"
                    val u = URI(c)
                    val own = URI(SENTRY).host
                    if (u.host != null && u.host != own) return null // only Libby's own host
                    c = u.rawPath + (u.rawQuery?.let { "?$it" } ?: "")
                } else if (!c.startsWith("/")) c = "/$c"
            } catch (e: Exception) { return null }
            return c.takeIf { it.startsWith("/auth/") && ".." !in it }
        }

        /** Whether a landing is the page a sign-in comes back to. */
        fun isSignInReturn(url: String) =
            url == SIGN_IN_RETURN || url.startsWith("$SIGN_IN_RETURN?") || url.startsWith("$SIGN_IN_RETURN#")

        /** True for a 401 whose upstream word is about the patron or the card. */
        fun cardRefused(code: Int, upstream: String) = code == 401 && CARD_WORD.containsMatchIn(upstream)

        fun cardRefused(e: LibbyError) = cardRefused(e.code, e.upstream)

        /** The message for a refusal, named by Libby's result word or the upstream one. */
        fun refusal(result: String, upstream: String = ""): String {
            val named = listOf(result, upstream)
            return if (TITLE_GONE in named) TAKEN
                else "Libby said no: ${plainWords(upstream.takeIf { it.isNotBlank() && result.startsWith("upstream") } ?: result.ifBlank { upstream })}."
        }

        /** A service word made fit for a sentence. */
        fun plainWords(name: String) = name.replace('_', ' ').replace(Regex("(?<=[a-z])(?=[A-Z])"), " ").lowercase()
            .replace(Regex("\\s+"), " ").trim()

        /**
         * The Accept-Language value sent when minting: the fifth and sixth lowercase letters of
         * [identity], counted from its end.
         */
        fun checkValue(identity: String?) = buildString {
            val id = identity.orEmpty()
            var n = 0
            for (idx in id.indices.reversed()) {
                if (n >= 6) break
                val c = id[idx]; if (c !in 'a'..'z') continue
                n++
                if (n >= 5) append(c)
            }
        }

        private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

        private val WORD = Regex("\\w+")
        /** Upstream words about the patron or the card. */
        private val CARD_WORD = Regex("patron|card", RegexOption.IGNORE_CASE)
        private val CARD_IN_PATH = Regex("""/card/([^/?]+)""")

        /** The keys of an object [word] looks under, in order. */
        private val KEYS_SEEN = listOf("errorCode", "code", "errorName", "error", "result")

        const val CARD_REFUSED = " could not confirm your library card. Sign in to it again: Settings, Libby, Your libraries."
        const val NOT_LINKED = "This reader is not linked to Libby. Link it in Settings, Libby."
        const val TAKEN = "The last copy was just taken."
        private const val KIND_UNKNOWN = "Libby did not say what kind of title this is, so nothing was borrowed. Try again in a minute."
        const val LINK_REFUSED = "Libby did not accept this reader. Show a new code and try again."
        const val FORMS_FAILED = "Libby could not say how this library signs its readers in just now. Wait a moment and try again."
        const val NO_CARDS = "Libby sent no library cards from that device, so nothing changed here. Check Libby there shows your card, then show a new code."
        const val NO_LIBRARY = "Libby could not reach the library to check the card. That is often for a moment only: wait a little and try again."
        private const val REKEYED = "Libby lost track of this reader for a moment. Try again."
        const val UNREADABLE = "The library's catalog sent an answer this reader could not read. Try again later."
        const val RELINK = "The link to Libby has run out. Add your libraries again: Settings, Libby, Your libraries."

        /** Headers as Libby's own page sends them. */
        private val AS_LIBBYS_PAGE: Map<String, String> = linkedMapOf(
            "Accept" to "application/json", "Origin" to SITE, "Referer" to "$SITE/",
            "Sec-Fetch-Dest" to "empty", "Sec-Fetch-Mode" to "cors", "Sec-Fetch-Site" to "same-site",
            "Cache-Control" to "no-cache", "Pragma" to "no-cache")

        const val CLIENT = ""
        /** How long a slow-down asked for by Libby lasts. */
        const val SLOW_MS = 10 * 60 * 1000L
        /** How long a setup code is waited on. */
        const val CODE_LIFE_MS = 60_000L
        /** One availability call carries at most this many ids. */
        const val AVAILABILITY_BATCH = 100
        private const val DAY_MS = 24 * 60 * 60 * 1000L
        /** Titles per search page. */
        const val PER_PAGE = 24
        private const val SITE = "https://libbyapp.com"
        const val LOCATE = "https://locate.libbyapp.com"
        const val THUNDER = "https://thunder.api.overdrive.com/v2"
        private const val ANON_SEED = ""
        const val SENTRY = "https://sentry.libbyapp.com"
        /** The page a sign-in through the library's own site comes back to. */
        const val SIGN_IN_RETURN = "$SITE/interview/authenticate/card"
        /** The refusal word for a title whose last copy is gone. */
        const val TITLE_GONE = "TitleNoLongerAvailable"

        /** Libby's route word for a kind. */
        fun openKind(kind: String) = when (kind) {
            "audiobook" -> "audiobook"
            "magazine" -> "magazine"
            else -> "book"
        }

        /** Whether [url] is an https address on Libby's own host. */
        fun isLibbyHost(url: String): Boolean {
            val host = try { URI(url).takeIf { it.scheme == "https" }?.host } catch (e: Exception) { null } ?: return false
            return host == "libbyapp.com" || host.endsWith(".libbyapp.com")
        }

        /** A token's payload, or null when it cannot be read. */
        fun claims(jwt: String): JSONObject? =
            try { JSONObject(String(Base64.getUrlDecoder().decode(jwt.split(*charArrayOf('.'))[1].trimEnd(*charArrayOf('='))))) }
            catch (e: Exception) { null }

        /** The chip id in a token's claims, up to its first '-'; null when there is none. */
        fun shortChip(jwt: String): String? =
            claims(jwt)?.optJSONObject("chip")?.optString("id")?.substringBefore('-')?.takeIf { it.isNotBlank() }
    }
}
