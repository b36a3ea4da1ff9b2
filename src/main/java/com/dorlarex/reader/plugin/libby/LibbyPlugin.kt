package com.dorlarex.reader.plugin.libby

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.LinearLayout
import com.dorlarex.reader.data.Db
import com.dorlarex.reader.data.Importer
import com.dorlarex.reader.plugin.ReaderPlugin
import com.dorlarex.reader.ui.Design
import com.dorlarex.reader.ui.PanelClean
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/** Everything Libby, behind one object. */
object LibbyPlugin : ReaderPlugin {

    override val id = "libby"
    override val name = "Libby"

    override fun isEnabled(ctx: Context) = LibbyStore(ctx).enabled
    override fun setEnabled(ctx: Context, on: Boolean) { LibbyStore(ctx).enabled = on }

    const val STALE_MS = 5 * 60_000L

    /** The networking, swappable so that another can be supplied in its place. */
    @JvmStatic var http: (Context) -> Http = {
        UrlHttp(USER_AGENT)
    }
    /** the clock the refusal checks and the api read, swappable for the same reason. */
    @JvmStatic var now: () -> Long = { System.currentTimeMillis() }

    /** The import this reader makes of a title, swappable for the same reason. */
    @JvmStatic var addBook: (Context, Db, File, String, String) -> Importer.Result =
        { ctx, db, f, displayName, source -> Importer(ctx, db).importFile(f, displayName, source) }

    /** What the library search found, while the screen waits on it. */
    @Volatile var found: Found? = null

    /** What the shelf fetched, kept here for the same reason. */
    val records: MutableMap<String, TitleInfo> = ConcurrentHashMap()

    /** Renewals that were just refused, with when, so that a second attempt does not happen. */
    val renewRefused: MutableMap<String, Long> = ConcurrentHashMap()

    val subjects: MutableMap<String, List<Subject>> = ConcurrentHashMap()

    /** The key a refusal is kept under: card, title and expiry. */
    fun refusal(loan: Loan) = "${loan.cardId}/${loan.info.id}/${loan.expires}"

    /** Whether this exact loan refused a renewal less than REFUSAL_MS before [at]. */
    fun renewWasRefused(loan: Loan, at: Long = now()): Boolean {
        val refused = renewRefused[refusal(loan)]
        return refused != null && at - refused < REFUSAL_MS
    }

    /** Notes a refused renewal, dropping the ones that no longer count. */
    fun refuseRenewal(loan: Loan, at: Long = now()) {
        renewRefused.values.removeAll { at - it >= REFUSAL_MS }
        renewRefused[refusal(loan)] = at
    }

    fun forget() {
        found = null
        records.clear()
        renewRefused.clear()
        subjects.clear()
        Covers.forget()
    }

    fun libraryUrl(key: String) = "https://libbyapp.com/library/${Uri.encode(key)}"
    fun openLibby(activity: Activity) = view(activity, LIBBY_SHELF)
    fun openLibrary(activity: Activity, key: String) =
        view(activity, libraryUrl(key))

    private fun view(activity: Activity, url: String) {
        try { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        catch (e: Exception) { PanelClean.toast(activity, "No browser or Libby app to open it in") }
    }

    fun api(ctx: Context) = LibbyApi(http(ctx), LibbyStore(ctx), now = { now() })

    override fun settings(activity: Activity, body: LinearLayout, rebuild: () -> Unit) {
        val ctx = activity
        val store = LibbyStore(ctx)
        body.addView(Design.switchRow(ctx, "Show Libby on the shelf",
            store.enabled, true) { store.enabled = !store.enabled; rebuild() })
        body.addView(Design.rowRule(ctx))

        body.addView(Design.switchRow(ctx, REFRESH_LABEL, store.refreshOnOpen,
            store.enabled,
            if (store.enabled) REFRESH_HINT else "Needs Show Libby on the shelf") {
            store.refreshOnOpen = !store.refreshOnOpen; rebuild()
        })
        body.addView(Design.rowRule(ctx))

        // which libraries this reads
        val cards = store.shelf().cards
        val line = when {
            !store.linked -> "None yet"
            store.expired -> "Sign in again"
            store.shelfAt == 0L -> "Not fetched yet"
            else -> {
                val doesntSay = store.refused.count { k -> cards.any { it.id == k } }
                LibbyText.librariesLine(cards, doesntSay)
            }
        }
        body.addView(Design.choiceRow(ctx, "Your libraries", "", line, false) {
            activity.startActivity(Intent(activity, LibbyAccountActivity::class.java))
        })
        body.addView(Design.rowRule(ctx))

        body.addView(Design.choiceRow(ctx, "Find your library", FIND_HINT, "", false) {
            activity.startActivity(Intent(activity, LibbySignInActivity::class.java))
        })
        body.addView(Design.rowRule(ctx))
        body.addView(Design.choiceRow(ctx, "Import from another device",
            IMPORT_HINT, "", false) {
            activity.startActivity(Intent(activity, LibbyAccountActivity::class.java)
                .putExtra(LibbyAccountActivity.EXTRA_CODE, true))
        })
    }

    override fun tab(host: ReaderPlugin.Host): ReaderPlugin.Tab = LibbyTab(host)

    // ---- constants -----------------------------------------

    // names this reader
    const val USER_AGENT =
        "Mozilla/5.0 (Linux; Android) BookedReader/0.2"
    const val LIBBY_SHELF = "https://libbyapp.com/shelf/loans"

    /** How long a refusal keeps a renewal from being asked again. */
    const val REFUSAL_MS = 6 * 3_600_000L
    const val FIND_HINT = "Search by name, city or ZIP code, then sign in with the card"
    const val IMPORT_HINT = "Use the cards from Libby on a phone or tablet, with a setup code"
    const val REFRESH_LABEL = "Refresh when the app opens"
    const val REFRESH_HINT = "Your loans and holds, brought up to date quietly"
}
