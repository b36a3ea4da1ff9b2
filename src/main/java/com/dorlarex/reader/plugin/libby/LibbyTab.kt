package com.dorlarex.reader.plugin.libby

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import com.dorlarex.reader.data.Db
import com.dorlarex.reader.data.Importer
import com.dorlarex.reader.plugin.ReaderPlugin
import com.dorlarex.reader.ui.Design
import java.io.File
import java.util.Date
import java.util.concurrent.Executors

/**
 * Libby's tab. Three layers stand one over the other: the linked reader's loans and holds, the
 * results of a search across the signed-in cards, and one title with what can be done with it.
 * Libby is asked on one worker thread; what comes back is applied on the main thread.
 */
class LibbyTab(private val host: ReaderPlugin.Host) : ReaderPlugin.Tab {
    private val ctx: Activity get() = host.activity
    private val store = LibbyStore(host.activity)
    private val api = LibbyPlugin.api(host.activity)
    private val covers = Covers(host.activity)
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    /** A title on screen, and the card it is borrowed, held or found on. */
    private class Shown(val id: String, val cardId: String)

    private var shown: Shown? = null
    /** Whether the search results stand over the shelf. */
    private var listing = false
    /** While a call is out, a second one is not started. */
    private var busy = false
    /** Whether the first resume, the tab's opening, has passed. */
    private var opened = false
    private var dialog: AlertDialog? = null

    override val searchHint = "Search your libraries"

    override fun render(body: LinearLayout) {
        val shelf = store.shelf()
        val t = shown
        when {
            !store.linked || store.expired -> unlinked(body)
            t != null -> details(body, shelf, t)
            listing && LibbyPlugin.found != null -> results(body, shelf, LibbyPlugin.found!!)
            else -> loansAndHolds(body, shelf)
        }
    }

    override fun search(query: String) = ask(query.trim(), null, "")

    override fun back(): Boolean {
        when {
            shown != null -> shown = null
            listing -> listing = false
            else -> return false
        }
        host.redraw(true)
        return true
    }

    override fun close() {
        dialog?.dismiss()
        worker.shutdown()
    }

    /** Opening the tab brings the shelf up to date, when the user wants that and it is not fresh. */
    override fun resumed() {
        if (opened) return
        opened = true
        // shelfAt is stamped with the system clock, so it is measured against the same.
        if (store.refreshOnOpen && store.linked && !store.expired &&
            System.currentTimeMillis() - store.shelfAt > LibbyPlugin.STALE_MS) refresh()
    }

    // ---- the layers ----

    private fun unlinked(body: LinearLayout) {
        body.addView(Design.sheetNote(ctx, if (store.expired) LibbyApi.RELINK else LibbyApi.NOT_LINKED))
        body.addView(actions(pill("Your libraries", true) {
            ctx.startActivity(Intent(ctx, LibbyAccountActivity::class.java))
        }))
    }

    private fun loansAndHolds(body: LinearLayout, shelf: Shelf) {
        body.addView(actions(pill("Refresh", false) { refresh() }))
        val several = shelf.cards.size > 1
        body.addView(Design.sectionLabel(ctx, "Loans"))
        if (shelf.loans.isEmpty()) body.addView(note("No loans. Search your libraries above to borrow."))
        for (l in shelf.loans) body.addView(row(l.info,
            listOfNotNull(LibbyText.due(l.expires, LibbyPlugin.now()), cardName(shelf, l.cardId, several)).joinToString(DOT),
        ) { show(l.info.id, l.cardId) })
        body.addView(Design.sectionLabel(ctx, "Holds"))
        if (shelf.holds.isEmpty()) body.addView(note("No holds."))
        for (h in shelf.holds) body.addView(row(h.info,
            listOfNotNull(LibbyText.holdLine(h), cardName(shelf, h.cardId, several)).joinToString(DOT),
        ) { show(h.info.id, h.cardId) })
    }

    private fun results(body: LinearLayout, shelf: Shelf, f: Found) {
        val filters = listOfNotNull(
            // Where to search only matters with more than one card.
            if (shelf.cards.size > 1) pill(shelf.card(store.searchIn)?.name ?: "All libraries", false) { chooseCard(f) } else null,
            pill(LibbyText.AVAILABLE_NOW, f.filters.availableOnly) {
                store.filters = f.filters.copy(availableOnly = !f.filters.availableOnly)
                ask(f.query, f.subject, Found.BY_AVAILABLE)
            },
            pill(LibbyText.sortName(f.filters.sort), false) {
                store.filters = f.filters.nextSort()
                ask(f.query, f.subject, Found.BY_SORT)
            },
            pill("Subjects", f.subject != null) { subjects() },
        )
        body.addView(HorizontalScrollView(ctx).apply {
            isHorizontalScrollBarEnabled = false
            addView(actions(*filters.toTypedArray()))
        })
        body.addView(Design.sectionLabel(ctx, LibbyText.listName(f.query, f.subject?.name, f.lead, f.filters)))
        for (s in f.sources) s.failed?.let { body.addView(note("${shelf.card(s.cardId)?.name ?: "A library"}: $it")) }
        if (f.entries.isEmpty()) body.addView(note("Nothing found."))
        for (e in f.entries) {
            val pick = Soonest.pick(e, shelf.cards, ::room) ?: continue
            body.addView(row(e.info, listOfNotNull(hitLine(shelf, e.id, pick.hit),
                if (f.several) pick.card.name else null).joinToString(DOT)) { show(e.id, pick.card.id) })
        }
        if (f.hasMore) body.addView(actions(pill("Show more", false) { more() }))
    }

    private fun details(body: LinearLayout, shelf: Shelf, t: Shown) {
        val card = shelf.card(t.cardId)
        val loan = shelf.loans.find { it.info.id == t.id && it.cardId == t.cardId }
        val hold = shelf.holds.find { it.info.id == t.id && it.cardId == t.cardId }
        val hit = LibbyPlugin.found?.entry(t.id)?.at?.get(t.cardId)
        val base = loan?.info ?: hold?.info ?: hit?.info
        // A title returned or cancelled from the shelf has nothing left to show: the shelf shows.
        if (card == null || base == null) { shown = null; render(body); return }
        val info = LibbyPlugin.records[t.id]?.let { base.fill(it) } ?: base
        val now = LibbyPlugin.now()
        body.addView(LinearLayout(ctx).apply {
            setPadding(dp(20f), dp(20f), dp(20f), dp(8f))
            addView(cover(info), LinearLayout.LayoutParams(dp(44f), dp(66f)).apply { rightMargin = dp(16f) })
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                addView(Design.text(ctx, info.title, 19f, 600))
                for (s in listOf(info.subtitle, info.author, LibbyText.about(info), LibbyText.stars(info)))
                    if (!s.isNullOrBlank()) addView(Design.text(ctx, s, 13.5f, 400, Design.SECONDARY))
            }, LinearLayout.LayoutParams(0, -2, 1f))
        })
        val lines = mutableListOf(card.name)
        val acts = mutableListOf<View>()
        when {
            loan != null -> {
                lines += LibbyText.due(loan.expires, now)
                val book = Db.of(ctx).pluginBook(LibbyPlugin.id, ref(loan))
                val format = info.downloadFormat
                acts += when {
                    book != null -> pill("Read", true) { host.openBook(book) }
                    format != null -> pill("Download ${ext(format).uppercase()}", true) { download(loan, format) }
                    info.kind == "audiobook" -> pill("Open in Libby", true) { LibbyPlugin.openLibby(ctx) }
                    else -> pill("Read", true) { LibbyReadActivity.open(ctx, loan) }
                }
                // A loan read in Libby's reader can be kept for it to open without a connection.
                if (book == null && format == null && info.kind != "audiobook" && store.offline(t.id)?.wanted != true)
                    acts += pill("Download for offline", false) { LibbyDownloadActivity.start(ctx, loan.cardId, t.id, info.kind, info.title) }
                // A renewal Libby just refused is not offered again.
                if (loan.renewable(now) && !LibbyPlugin.renewWasRefused(loan, now)) acts += pill("Renew", false) { renew(card, loan) }
                else if (loan.renewableOn > now) lines += LibbyText.renewFrom(loan.renewableOn, now) {
                    android.text.format.DateFormat.getTimeFormat(ctx).format(Date(it))
                }
                acts += pill("Return", false) { giveBack(loan) }
            }
            hold != null -> {
                lines += LibbyText.holdLine(hold)
                if (hold.isAvailable) acts += pill("Borrow", true) { borrow(card, info, false) }
                acts += pill("Cancel hold", false) { cancel(hold) }
            }
            hit != null -> {
                lines += hitLine(shelf, t.id, hit)
                // Past the card's limit the borrow is still sent: Libby's refusal says it best.
                if (hit.borrowable) {
                    LibbyText.full(card.loanCount ?: 0, card.loanLimit, "loans")?.let { lines += it }
                    acts += pill("Borrow", true) { borrow(card, info, !hit.isAvailable) }
                } else if (hit.isHoldable && card.canPlaceHolds) {
                    LibbyText.full(card.holdCount ?: 0, card.holdLimit, "holds")?.let { lines += it }
                    acts += pill("Place a hold", true) { placeHold(card, info) }
                }
            }
        }
        for (l in lines.filter { it.isNotBlank() }) body.addView(Design.text(ctx, l, 14f, 400, Design.SECONDARY).apply {
            setPadding(dp(20f), dp(2f), dp(20f), dp(2f))
        })
        body.addView(actions(*acts.toTypedArray()))
        if (info.description.isNotBlank()) body.addView(Design.text(ctx, info.description, 14.5f).apply {
            setLineSpacing(0f, 1.4f)
            setPadding(dp(20f), dp(16f), dp(20f), dp(24f))
        })
    }

    /** Where a found title stands for the reader: borrowed, held, free, or the wait. */
    private fun hitLine(shelf: Shelf, id: String, h: Hit): String =
        shelf.loan(id)?.let { LibbyText.borrowed(it.expires, LibbyPlugin.now()) }
            ?: shelf.hold(id)?.let { LibbyText.holdLine(it, true) }
            ?: if (h.borrowable) listOfNotNull(LibbyText.AVAILABLE_NOW, LibbyText.lucky(h.luckyDayCopies)).joinToString(DOT)
            else if (h.notOwned) "Not in this library"
            else listOfNotNull(LibbyText.waiting(h.holdsCount, h.ownedCopies), LibbyText.wait(h.waitDays))
                .joinToString(DOT).ifBlank { "Wait list" }

    private fun cardName(shelf: Shelf, cardId: String, several: Boolean) =
        if (several) shelf.card(cardId)?.name else null

    // ---- what the user asks for ----

    private fun show(id: String, cardId: String) {
        shown = Shown(id, cardId)
        host.redraw(true)
        val card = store.shelf().card(cardId) ?: return
        if (id in LibbyPlugin.records) return
        // The description and the rest come from the catalog; the title shows meanwhile.
        worker.execute {
            try { LibbyPlugin.records[id] = api.title(card, id) } catch (e: Exception) { return@execute }
            main.post { if (shown?.id == id) host.redraw() }
        }
    }

    private fun refresh() = work("Refreshing...") {
        val shelf = api.sync()
        covers.fetch(shelf.loans.map { it.info } + shelf.holds.map { it.info })
        null
    }

    /** Searches the cards searchIn names (all of them by default) for [query] or [subject]. */
    private fun ask(query: String, subject: Subject?, lead: String) {
        val cards = searchCards()
        if (cards.isEmpty()) { host.status("Add a library card first: Settings, Libby, Find your library."); return }
        val filters = store.filters
        work("Searching...", clean = true, then = { shown = null; listing = true }) {
            // A library that refuses is named in the results; the others still show.
            val sources = cards.map { c ->
                try { Source(c.id, api.search(c, query, 1, filters, subject?.id.orEmpty())) }
                catch (e: LibbyApi.LibbyError) { Source(c.id, null, e.message) }
            }
            val found = Found(query, subject, lead, filters, sources,
                Found.merge(emptyList(), sources.map { it.cardId to it.page?.hits.orEmpty() }), LibbyPlugin.now())
            LibbyPlugin.found = found
            covers.fetch(found.entries.map { it.info })
            null
        }
    }

    /** The next page from every card that has one. */
    private fun more() {
        val f = LibbyPlugin.found ?: return
        val cards = store.shelf().cards
        work("Searching...") {
            val pages = f.sources.filter { it.hasMore }.mapNotNull { s ->
                cards.find { it.id == s.cardId }?.let { c ->
                    s.cardId to api.search(c, f.query, s.page!!.page + 1, f.filters, f.subject?.id.orEmpty())
                }
            }
            LibbyPlugin.found = f + pages
            covers.fetch(pages.flatMap { p -> p.second.hits.map { it.info } })
            null
        }
    }

    private fun chooseCard(f: Found) {
        val cards = store.shelf().cards
        dialog = Design.dialog(ctx).setTitle("Search in")
            .setItems((listOf("All libraries") + cards.map { it.name }).toTypedArray()) { _, which ->
                store.searchIn = if (which == 0) LibbyStore.ALL else cards[which - 1].id
                ask(f.query, f.subject, f.lead)
            }.show()
    }

    /** The cards searchIn names, or all of them when it names none. */
    private fun searchCards() = store.shelf().cards.let { all -> all.filter { it.id == store.searchIn }.ifEmpty { all } }

    private fun subjects() {
        val cards = searchCards()
        work("Asking for subjects...", then = {
            val subjects = Subject.merge(cards.mapNotNull { LibbyPlugin.subjects[it.id] })
            dialog = Design.dialog(ctx).setTitle("Subjects")
                .setItems(subjects.map { "${it.name} (${LibbyText.number(it.count)})" }.toTypedArray()) { _, which ->
                    ask("", subjects[which], "")
                }.show()
        }) {
            for (c in cards) if (c.id !in LibbyPlugin.subjects) LibbyPlugin.subjects[c.id] = api.subjects(c)
            null
        }
    }

    /** Asks for the loan periods Libby offers, lets the reader choose one, then borrows. */
    private fun borrow(card: Card, info: TitleInfo, luckyDay: Boolean) {
        var periods = Periods.NONE
        work("Asking Libby...", then = {
            val options = periods.options
            if (options.size < 2) lend(card, info, luckyDay, periods.preferred)
            else {
                var chosen = options.indexOf(periods.preferred).coerceAtLeast(0)
                dialog = Design.dialog(ctx).setTitle("Borrow for")
                    .setSingleChoiceItems(options.map(LibbyText::period).toTypedArray(), chosen) { _, which -> chosen = which }
                    .setPositiveButton("Borrow") { _, _ -> lend(card, info, luckyDay, options[chosen]) }
                    .setNegativeButton("Cancel", null).show()
            }
        }) {
            periods = api.loanPeriods(card, info.id, info.kind)
            null
        }
    }

    private fun lend(card: Card, info: TitleInfo, luckyDay: Boolean, period: Period?) = work("Borrowing...") {
        val loan = api.borrow(card, info, luckyDay, period)
        api.sync()
        LibbyText.borrowed(loan?.expires ?: 0L, LibbyPlugin.now())
    }

    private fun placeHold(card: Card, info: TitleInfo) = work("Placing a hold...") {
        val place = api.placeHold(card, info.id)
        api.sync()
        LibbyText.holdPlaced(place)
    }

    private fun cancel(hold: Hold) = work("Cancelling the hold...") {
        api.cancelHold(hold.cardId, hold.info.id)
        api.sync()
        "Hold cancelled"
    }

    private fun renew(card: Card, loan: Loan) = work("Renewing...") {
        val renewed = try {
            api.renew(card, loan.info, api.loanPeriod(card, loan.info.id, loan.info.kind))
        } catch (e: LibbyApi.LibbyError) {
            // Only the library's own no is remembered; a pause or a failure may be tried again.
            if (e.result.startsWith("upstream")) LibbyPlugin.refuseRenewal(loan)
            throw e
        }
        renewed?.let { ended(loan, it.expires) }
        api.sync()
        LibbyText.renewed(renewed?.expires ?: 0L, LibbyPlugin.now())
    }

    private fun giveBack(loan: Loan) = work("Returning...") {
        api.returnLoan(loan.cardId, loan.info.id)
        // The downloaded copy stays on the shelf, marked as a loan that has ended.
        ended(loan, 1L)
        api.sync()
        "Returned"
    }

    /** Downloads the loan's file, checks it is the book, and puts it on the shelf with the loan's end. */
    private fun download(loan: Loan, format: Format) = work("Downloading...") {
        val ext = ext(format)
        val f = File(ctx.cacheDir, "libby-${loan.info.id.hashCode()}.$ext")
        try {
            LibbyPlugin.http(ctx).download(api.downloadUrl(loan.cardId, loan.info.id, format.id), f) { _, _ -> }
            LibbyDownload.refusal(f, ext)?.let { return@work it }
            val db = Db.of(ctx)
            val id = when (val r = LibbyPlugin.addBook(ctx, db, f, "${loan.info.title}.$ext", "libby:${ref(loan)}")) {
                is Importer.Result.Added -> r.id
                is Importer.Result.Exists -> r.id
                is Importer.Result.Skipped -> return@work r.why
                is Importer.Result.Failed -> return@work r.why
            }
            db.setPluginBook(id, LibbyPlugin.id, ref(loan), loan.expires)
        } finally {
            f.delete()
        }
        "On your shelf"
    }

    /** Moves the end of the loan's downloaded book, when there is one. */
    private fun ended(loan: Loan, ends: Long) {
        val db = Db.of(ctx)
        db.pluginBook(LibbyPlugin.id, ref(loan))?.let { db.setPluginBook(it, LibbyPlugin.id, ref(loan), ends) }
    }

    /**
     * Runs [step] on the worker with [doing] on the status line. The line then shows what the step
     * returned, or Libby's refusal; [then] runs on the main thread after a step that went well, and
     * the tab is drawn again, [clean] when the step brought a new layer.
     */
    private fun work(doing: String, clean: Boolean = false, then: () -> Unit = {}, step: () -> String?) {
        if (busy) return
        busy = true
        host.status(doing)
        worker.execute {
            var ok = false
            val said = try { step().also { ok = true } }
            catch (e: LibbyApi.LibbyError) { e.message }
            catch (e: Exception) { OFFLINE }
            main.post {
                busy = false
                host.status(said)
                if (ok) then()
                host.redraw(ok && clean)
            }
        }
    }

    // ---- drawn pieces ----

    private fun row(info: TitleInfo, line: String, onTap: () -> Unit): View = LinearLayout(ctx).apply {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(20f), dp(12f), dp(20f), dp(12f))
        addView(cover(info), LinearLayout.LayoutParams(dp(44f), dp(66f)).apply { rightMargin = dp(14f) })
        addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            addView(Design.text(ctx, info.title, 15.5f, 500).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END })
            if (info.author.isNotBlank()) addView(Design.text(ctx, info.author, 13f, 400, Design.SECONDARY))
            addView(Design.text(ctx, line, 12.5f, 400, Design.TERTIARY).apply { setPadding(0, dp(3f), 0, 0) })
        }, LinearLayout.LayoutParams(0, -2, 1f))
        setOnClickListener { onTap() }
    }

    /** The cover Covers holds, or an empty frame of the same size. */
    private fun cover(info: TitleInfo): View = covers.bitmap(info.id)?.let { bmp ->
        ImageView(ctx).apply { setImageBitmap(bmp); scaleType = ImageView.ScaleType.CENTER_CROP }
    } ?: View(ctx).apply {
        background = GradientDrawable().apply { setColor(Design.PAPER); setStroke(dp(1f), Design.HAIRLINE) }
    }

    private fun pill(label: String, solid: Boolean, onTap: () -> Unit): View =
        Design.pillButton(ctx, label, null, solid, onTap).apply {
            layoutParams = LinearLayout.LayoutParams(-2, dp(40f)).apply { rightMargin = dp(8f) }
        }

    private fun actions(vararg pills: View) = LinearLayout(ctx).apply {
        setPadding(dp(20f), dp(12f), dp(12f), dp(4f))
        for (p in pills) addView(p)
    }

    private fun note(text: String) = Design.text(ctx, text, 14f, 400, Design.SECONDARY).apply {
        setPadding(dp(20f), dp(8f), dp(20f), dp(8f))
    }

    private fun dp(v: Float) = Design.dp(ctx, v)

    private companion object {
        const val DOT = "  \u00b7  "
        const val OFFLINE = "No connection to Libby. Check Wi-Fi and try again."

        /** The plugin book's ref: the loan's card and title, as the shelf counts downloaded loans. */
        fun ref(loan: Loan) = "${loan.cardId}/${loan.info.id}"

        /** "ebook-epub-open" is an epub, "ebook-pdf-open" a pdf. */
        fun ext(f: Format) = f.id.removePrefix("ebook-").substringBefore('-')
    }
}
