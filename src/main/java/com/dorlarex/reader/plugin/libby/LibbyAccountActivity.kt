package com.dorlarex.reader.plugin.libby

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.dorlarex.reader.data.Prefs
import com.dorlarex.reader.epd.UpdateQuality
import com.dorlarex.reader.ui.Design
import com.dorlarex.reader.ui.Eink
import com.dorlarex.reader.ui.InkScroll
import com.dorlarex.reader.ui.Modal
import com.dorlarex.reader.ui.PanelClean
import java.io.IOException
import java.util.Date
import java.util.concurrent.Executors

/**
 * Linking Libby to the reader with a setup code typed on another device, or by finding a
 * library and signing in with its card, and looking after the linked account's library cards.
 */
class LibbyAccountActivity : Activity() {
    private lateinit var store: LibbyStore
    private lateinit var api: LibbyApi
    private lateinit var body: LinearLayout
    private lateinit var countdown: TextView
    private lateinit var status: TextView
    private lateinit var page: ScrollView
    /**
     * A single worker thread, so steps and checks run one at a time, in the order they were sent.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    /** Whether the activity is in the foreground. */
    private var resumed = false

    /** Which page build() drew last, so a change of page repaints the whole panel. */
    private var shownPage = ""

    /**
     * The code on screen, or null between codes. An answer only counts for the code that is
     * still showing.
     */
    private var code: LibbyApi.LinkCode? = null

    /** Which page to show: the import steps or the ways to sign in. */
    private var codeSteps = false

    /** Whether a check of the code is in flight. */
    private var polling = false

    /** A line shown on the page: a result, a pause or an error. */
    private var message: String? = null
    /**
     * True while a work() step or a manual check() is out. Buttons then draw dim and ignore taps,
     * and work() refuses a second step.
     */
    private var busy = false
    /**
     * Set when the check after the code ran out got no answer. Ticking stops until check() or
     * newCode() moves on.
     */
    private var unsure = false

    /** The account identity when the screen opened or the code began: a new one is measured against it. */
    private var linkedWith = ""

    /** The shelf time and link state the page was built with, so onResume can tell they changed. */
    private var shownAt = 0L
    private var shownLinked = false

    /** When the last answer about the code came in; the next check waits pollDelay after it. */
    private var lastAnswerAt = 0L
    /**
     * Between POLL_MS and MAX_POLL_MS; doubled by polled() after an unclear answer.
     */
    private var pollDelay = POLL_MS
    /** Whether the check after the code ran out has been sent, so it is sent only once. */
    private var lastSent = false

    /** Bumped whenever a code ends or a new one starts, so late answers for an old code are ignored. */
    private var gen = 0

    // One repeating tick: the countdown, and the next check when it is due. Nothing checks
    // without it, and only one check of a code is out at a time.
    private val tick: Runnable = Runnable {
        val c = code
        if (c != null && resumed && !unsure) {
            val now = LibbyPlugin.now()
            val left = c.expiresAt - now
            // lint:paper: dev showing the client's own countdown on its own screen, not a book.
            PanelClean.text(this, countdown, clockText(left), resumed)
            // The pause is checked before expiry, and only while no check is out. An answer in
            // flight is let land first, because it may report the link.
            if (!polling && now < store.slowUntil) {
                // Libby asked for a pause: stand down and say so.
                endCode(pauseMessage())
            } else if (left <= 0) {
                // This branch posts no further tick. Once the code has run out, the one last check
                // is sent, and only its answer in polled() can end the code or mark it unsure.
                if (!polling && !lastSent) poll(c, true)
            } else {
                if (!polling && now - lastAnswerAt >= pollDelay) {
                    poll(c, false)
                }
                // Waits until just past the next whole-second change of the time left, so the
                // shown second flips on time. For example, with 42,300 ms left it waits 300 + 15 =
                // 315 ms, which leaves 41,985 ms; clockText rounds that up to 42 s, one below the
                // 43 s shown before. A remainder of exactly 0 waits a full second.
                main.postDelayed(tick, (left % 1000).let { if (it == 0L) 1000L else it } + 15)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Design.setDark(Prefs(this).darkMode)
        store = LibbyStore(this)
        api = LibbyPlugin.api(this)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Design.PAPER)
        }
        // Keeps the content below the status bar.
        Eink.insetForStatusBar(root)
        root.addView(Design.header(this, "Libby") { finish() })
        root.addView(Design.hairline(this))
        body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        page = InkScroll(this).apply { addView(body) }
        root.addView(page, LinearLayout.LayoutParams(-1, 0, 1f))
        // Kept as fields, not built per build, so they can be moved between pages.
        countdown = Design.text(this, "", 30f, 500).apply {
            gravity = Gravity.CENTER
            maxLines = 1
            fontFeatureSettings = "tnum"
            layoutParams = LinearLayout.LayoutParams(-1, -2)
            setPadding(0, 0, 0, Design.dp(this@LibbyAccountActivity, 8f))
        }
        status = Design.text(this, "", 14.5f, 500, Design.INK).apply {
            gravity = Gravity.CENTER
            maxLines = 1
            layoutParams = LinearLayout.LayoutParams(-1, -2)
            setPadding(
                Design.dp(context, 20f),
                Design.dp(context, 6f),
                Design.dp(context, 20f),
                Design.dp(context, 2f),
            )
        }
        setContentView(root)
        // EXTRA_CODE set to true opens on the import steps rather than the ways to sign in.
        codeSteps = intent.getBooleanExtra(EXTRA_CODE, false)
        linkedWith = store.identity
        build()
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        // Rebuilds on return only when no code is showing and no step is running, and only if the
        // shelf time or link state changed since the last build.
        if (code == null && !busy && (
                store.shelfAt != shownAt || (store.linked && !store.expired) != shownLinked
            )
        ) {
            build()
            PanelClean.screenChanged(this)
        }
        when {
            // A different account linked while this screen was away.
            code != null && !polling && newlyLinked() -> endCode(null)
            // Restarts the countdown and checks that onPause stopped.
            code != null -> next()
        }
    }

    override fun onPause() {
        resumed = false
        // Without the tick nothing counts down or checks while the screen is away.
        main.removeCallbacks(tick)
        super.onPause()
    }

    override fun onDestroy() {
        // Pending answers for any code become stale. Worker results that land after this are also
        // dropped by the isDestroyed tests.
        gen++
        main.removeCallbacks(tick)
        worker.shutdown()
        super.onDestroy()
    }

    // ---- which page ----

    private fun build() {
        body.removeAllViews()
        // The countdown and status are views kept as fields: they move between pages and must
        // not still be children of the page left behind.
        (countdown.parent as? ViewGroup)?.removeView(countdown)
        (status.parent as? ViewGroup)?.removeView(status)
        val c = code
        // Recorded so onResume can tell whether the shelf or the link changed since.
        shownAt = store.shelfAt
        shownLinked = store.linked && !store.expired
        // An account linked elsewhere since the import began makes the import steps moot, so the
        // libraries page shows instead.
        if (c == null && codeSteps && newlyLinked()) codeSteps = false
        shownPage = when {
            store.linked && !store.expired && c == null && !codeSteps -> {
                libraries()
                "libraries"
            }
            c != null -> {
                showCode(c)
                "code"
            }
            codeSteps -> {
                intro()
                "intro"
            }
            else -> {
                ways()
                "ways"
            }
        }
    }

    private fun pauseMessage(): String {
        // The pause end is shown in the device's own time format, 12- or 24-hour.
        val df = android.text.format.DateFormat.getTimeFormat(this)
        return "Libby asked for a pause. Try after " + df.format(Date(store.slowUntil)) + "."
    }

    /** A different account is linked now than the one this screen started with. */
    private fun newlyLinked() = store.linked && !store.expired &&
        LibbyApi.shortChip(store.identity) != LibbyApi.shortChip(linkedWith)

    /** Shows the steps for importing from another device with a setup code. */
    private fun startImport() {
        linkedWith = store.identity
        codeSteps = true
        message = null
        build()
        // A new page: the whole panel repaints.
        PanelClean.screenChanged(this)
    }

    // ---- the ways to sign in ----

    private fun ways() {
        body.addView(heading(if (store.expired) "The link has run out" else "Add your libraries"))
        if (store.expired) {
            body.addView(para(
                "A link to Libby lasts about a week while the reader is used. Import from another " +
                    "device again, or find your library and sign in with its card.",
            ))
        }
        body.addView(para(
            "Import from another device: with Libby on your phone or tablet, a setup code brings " +
                "every library card you have there at once.",
        ))
        body.addView(para(
            "Find your library: search for it here and sign in with its card number and PIN.",
        ))
        message?.let { body.addView(para(it, strong = true)) }
        body.addView(pill("Import from another device", solid = true, enabled = !busy) { startImport() })
        body.addView(
            pill("Find your library", solid = false, enabled = !busy) {
                startActivity(Intent(this, LibbySignInActivity::class.java))
            },
        )
    }

    /** The steps for importing from another device with a setup code. */
    private fun intro() {
        // Already linked: the import replaces the account shown now.
        val rescue = store.linked && !store.expired
        if (store.expired) {
            body.addView(heading("The link has run out"))
            body.addView(
                para(
                    "A link to Libby lasts about a week while the reader is used. Link again the " +
                        "same way: on your phone, open Libby, tap Menu, Copy To Another Device, " +
                        "then Enter Setup Code. Then show a new code here.",
                ),
            )
            message?.let { body.addView(para(it, strong = true)) }
            body.addView(
                pill(if (busy) "Asking Libby..." else "Show a setup code", true, !busy) { newCode() },
            )
            return
        }
        body.addView(heading("Import from another device"))
        body.addView(
            para(
                "First, on your phone or tablet: open Libby, tap Menu, Copy To Another Device, " +
                    "then Enter Setup Code. Leave that screen open.",
            ),
        )
        body.addView(
            para(
                "Then show a setup code here and type it on the phone. The code works for 60 " +
                    "seconds, counted down on screen, and this reader links by itself once Libby " +
                    "has it. Your library cards, loans and holds then show " +
                    whereShown(store) + ".",
            ),
        )
        body.addView(
            para(
                if (rescue) {
                    "This reader then shows the Libby account on that device, with every library " +
                        "card it has, in place of the one it shows now."
                } else {
                    "Nothing is shared but your Libby shelf. Unlinking later removes it from this reader."
                }
            ),
        )
        message?.let { body.addView(para(it, strong = true)) }
        body.addView(
            pill(if (busy) "Asking Libby..." else "Show a setup code", true, !busy) { newCode() },
        )
        if (rescue) {
            body.addView(
                pill("Back to your libraries", false, !busy) {
                    codeSteps = false
                    message = null
                    build()
                    PanelClean.screenChanged(this)
                },
            )
        } else {
            body.addView(
                pill("Find your library instead", false, !busy) {
                    startActivity(Intent(this, LibbySignInActivity::class.java))
                },
            )
        }
    }

    // ---- the code page ----

    private fun showCode(c: LibbyApi.LinkCode) {
        body.addView(heading("Type this code in Libby"))
        // lint:paper: dev a setup code the user types into a different device, not book text.
        body.addView(Design.text(this, c.shown, 44f, 500).apply {
            gravity = Gravity.CENTER
            letterSpacing = 0.08f
            fontFeatureSettings = "tnum"
            setPadding(0, Design.dp(context, 18f), 0, Design.dp(context, 2f))
        })
        // The field itself, kept from build to build so it can be moved.
        body.addView(countdown)
        body.addView(
            para(
                "On your phone: Libby, Menu, Copy To Another Device, Enter Setup Code. " +
                    "This reader links by itself as soon as Libby has the code.",
            ).apply { gravity = Gravity.CENTER },
        )
        body.addView(status)
        message?.let { body.addView(para(it, strong = true).apply { gravity = Gravity.CENTER }) }

        if (unsure) {
            body.addView(
                pill(if (busy) "Checking..." else "Check again", solid = true, enabled = !busy) { check() },
            )
            body.addView(
                pill("Show a new code", solid = false, enabled = !busy) { newCode() },
            )
        } else {
            body.addView(pill("New code", solid = false, enabled = !busy) { newCode() })
        }
    }

    // ---- the linked page ----

    private fun libraries() {
        val shelf = store.shelf()
        body.addView(heading("Your libraries"))

        val line = when {
            // A shelfAt of 0 means no shelf has come from Libby yet, which is told apart from an
            // empty one.
            shelf.cards.isEmpty() && store.shelfAt == 0L ->
                "Linked. Libby has not sent your libraries yet: tap Refresh."
            shelf.cards.isEmpty() ->
                "No library cards yet. Find your library to add one with its card number and PIN."
            else -> "Tap a library to sign in to it again, rename its card or remove it."
        }
        body.addView(para(line))

        for (card in shelf.cards) body.addView(tile(card, shelf))

        // Outlined buttons for adding more cards.
        // lint:paper: dev these open another screen, not book text.
        listOf(
            Triple("Find your library", Design.Icon.ADD) {
                startActivity(Intent(this, LibbySignInActivity::class.java))
            },
            Triple("Import from another device", null) { startImport() },
        ).forEach { (label, icon, openIt) ->
            body.addView(
                LinearLayout(this).apply {
                    setPadding(Design.dp(context, 20f), Design.dp(context, if (icon != null) 16f else 10f),
                        Design.dp(context, 20f), 0)
                    addView(Design.pillButton(this@LibbyAccountActivity, label, icon, false) {
                        // These buttons test busy at tap time, since they do not carry a built-in
                        // enabled flag.
                        if (!busy) openIt()
                    }.apply {
                        layoutParams = LinearLayout.LayoutParams(-1, Design.dp(context, 52f))
                        background = GradientDrawable().apply {
                            cornerRadius = Design.dpf(context, 12f)
                            setColor(Design.PAPER)
                            setStroke(Design.dp(context, 1.5f), Design.INK)
                        }
                    })
                },
            )
        }

        message?.let { body.addView(para(it, strong = true)) }
        // lint:paper: dev the action row of the account-management page, not book text.
        body.addView(
            LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(Design.dp(context, 20f), Design.dp(context, 20f),
                    Design.dp(context, 20f), 0)
                addView(Design.pillButton(this@LibbyAccountActivity, if (busy) "Asking Libby..." else "Refresh", null, false) {
                    if (!busy) refresh()
                }.apply { layoutParams = LinearLayout.LayoutParams(0, Design.dp(context, 46f), 1f); alpha = if (busy) 0.5f else 1f })
                addView(Design.pillButton(this@LibbyAccountActivity, "Unlink this reader", null, false) {
                    if (!busy) unlink()
                }.apply { layoutParams = LinearLayout.LayoutParams(0, Design.dp(context, 46f), 1f)
                    (layoutParams as LinearLayout.LayoutParams).leftMargin = Design.dp(context, 10f)
                    alpha = if (busy) 0.5f else 1f })
            },
        )
        body.addView(
            Design.sheetNote(
                this,
                "A card number and PIN go straight to Libby, which checks them with the library, " +
                    "as Libby's own app does. This reader never keeps a PIN. Removing a card or " +
                    "signing in changes your Libby account on every device where you use it.",
            ),
        )
    }

    /**
     * One library card as a tile: its name, its card line, its loan and hold counts, and a mark
     * when it needs signing in again. The whole tile takes the tap.
     */
    private fun tile(card: Card, shelf: Shelf): View {
        val needsAttention = card.id in store.refused
        return LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                // lint:paper: dev a library-card tile in Libby's account page, not book text.
                background = GradientDrawable().apply {
                    cornerRadius = Design.dpf(context, 12f)
                    setColor(Design.PAPER)
                    setStroke(Design.dp(context, if (needsAttention) 3f else 1.5f), Design.INK)
                }
                setPadding(
                    Design.dp(context, 16f),
                    Design.dp(context, 14f),
                    Design.dp(context, 12f),
                    Design.dp(context, 14f),
                )
                layoutParams = LinearLayout.LayoutParams(-1, -2).apply {
                    leftMargin = Design.dp(context, 20f)
                    rightMargin = Design.dp(context, 20f)
                    topMargin = Design.dp(context, 12f)
                }
                isClickable = true
                contentDescription = listOfNotNull(
                    card.name,
                    LibbyText.cardLine(card),
                    counts(card.loanCount ?: shelf.loans.count { it.cardId == card.id },
                        card.holdCount ?: shelf.holds.count { it.cardId == card.id }),
                    if (needsAttention) "needs signing in again" else null,
                ).joinToString(", ")
                setOnClickListener { if (!busy) cardActions(card) }
                // Nothing on a tile answers on its own: the tile is the one target.
                addView(ImageView(context).apply {
                    setImageDrawable(Design.IconDrawable(Design.Icon.CARD,
                        Design.dp(context, 30f), Design.INK, 0.8f))
                }, LinearLayout.LayoutParams(Design.dp(context, 30f), Design.dp(context, 30f))
                    .apply { rightMargin = Design.dp(context, 14f) })
                addView(LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
                    addView(Design.text(context, card.name, 16f, 600).apply {
                        maxLines = 2
                        ellipsize = TextUtils.TruncateAt.END
                        setLineSpacing(0f, 1.15f)
                    })
                    LibbyText.cardLine(card)?.let { line ->
                        addView(Design.text(context, line, 13f, 400, Design.SECONDARY).apply {
                            setPadding(0, Design.dp(context, 4f), 0, 0)
                        })
                    }
                    addView(Design.text(context, counts(
                        card.loanCount ?: shelf.loans.count { it.cardId == card.id },
                        card.holdCount ?: shelf.holds.count { it.cardId == card.id },
                    ), 13f, 400, Design.SECONDARY).apply {
                        setPadding(0, Design.dp(context, 3f), 0, 0)
                    })
                    if (needsAttention) {
                        // The card is on the refused list: it wants signing in again.
                        addView(Design.text(context, "Needs signing in again", 13.5f, 600).apply {
                            setPadding(0, Design.dp(context, 6f), 0, 0)
                        })
                    }
                })
                addView(ImageView(context).apply {
                    setImageDrawable(Design.IconDrawable(Design.Icon.CHEVRON_RIGHT,
                        Design.dp(context, 18f), Design.INK))
                }, LinearLayout.LayoutParams(Design.dp(context, 18f), Design.dp(context, 18f))
                    .apply { leftMargin = Design.dp(context, 8f) })
            }
    }

    private fun counts(loans: Int, holds: Int) =
        "$loans loan${if (loans == 1) "" else "s"}, $holds hold${if (holds == 1) "" else "s"}"

    private fun cardActions(card: Card) {
        Design.dialog(this)
            .setTitle(card.name)
            .setItems(arrayOf("Sign in again", "Rename", "Remove from Libby")) { _, which ->
                when (which) {
                    0 -> signInAgain(card)
                    1 -> rename(card)
                    else -> confirmRemove(card)
                }
            }
            .setNegativeButton("Close", null)
            .show()
    }

    /** Opens the sign-in screen for the card's library, filled in with what Libby knows of the card. */
    private fun signInAgain(card: Card) {
        // Without a websiteId the sign-in screen cannot be opened for the card's library.
        if (card.websiteId.isBlank()) {
            message = "Libby has not said which library this card is from. Tap Refresh, then try again."
            build()
            return
        }
        startActivity(
            Intent(this, LibbySignInActivity::class.java)
                .putExtra("websiteId", card.websiteId)
                .putExtra("library", card.name)
                .putExtra("ils", card.ilsName)
                .putExtra("user", card.username),
        )
    }

    private fun rename(card: Card) {
        // lint:paper: dev a text field the user types over, not book text.
        val input = EditText(this).apply {
            // A card name without a single letter starts the field blank.
            setText(card.cardName.takeIf { it.any(Char::isLetter) }.orEmpty())
            setSelection(text.length)
            setSingleLine()
            hint = "Card name"
            setTextColor(Design.DIALOG_INK)
        }
        // The field padded to the dialog's own text margins, or the name sits against the edge.
        val padded = FrameLayout(this).apply {
            setPadding(Design.dp(context, 24f), Design.dp(context, 8f), Design.dp(context, 24f), 0)
            addView(input)
        }
        Modal.show(
            Design.dialog(this)
                .setTitle("Rename card")
                .setView(padded)
                .setPositiveButton("Save") { _, _ ->
                    val name = input.text.toString().trim()
                    // An empty name, or the same name, sends nothing.
                    if (name.isNotEmpty() && name != card.cardName) {
                        work {
                            api.renameCard(card.id, name)
                            api.sync()
                            return@work { message = "Renamed to \"$name\"." }
                        }
                    }
                }
                .setNegativeButton("Cancel", null),
            input,
        )
    }

    private fun confirmRemove(card: Card) {
        Design.dialog(this)
            .setTitle("Remove ${card.name}?")
            .setMessage(
                "This takes the card out of your Libby account, on this reader and on every " +
                    "other device where you use Libby. Its loans are not returned and its holds are " +
                    "not cancelled; they show again if you add the card back. Books downloaded here " +
                    "stay on the shelf.",
            )
            .setPositiveButton("Remove") { _, _ ->
                work {
                    api.removeCard(card.id)
                    api.sync()
                    return@work { message = "${card.name} removed." }
                }
            }
            .setNegativeButton("Keep", null)
            .show()
    }

    private fun unlink() {
        Design.dialog(this)
            .setTitle("Unlink this reader?")
            .setMessage(
                "Your Libby account stays as it is, on your phone and everywhere else. This " +
                    "reader forgets it; books already downloaded stay on the shelf.",
            )
            .setPositiveButton("Unlink") { _, _ ->
                store.unlink()
                code = null
                codeSteps = false
                linkedWith = ""
                message = null
                build()
            }
            .setNegativeButton("Keep", null)
            .show()
    }

    // ---- one code's life ----

    private fun begin(c: LibbyApi.LinkCode) {
        gen++
        code = c
        message = null
        unsure = false
        linkedWith = store.identity
        polling = false
        lastSent = false
        pollDelay = POLL_MS
        // Counts the start as an answer, so the first check waits a full POLL_MS after the code
        // appears.
        lastAnswerAt = LibbyPlugin.now()
        // lint:paper: dev the client's own countdown on its own screen.
        countdown.text = clockText(c.expiresAt - LibbyPlugin.now())
        status.text = ""
        // The screen stays on only while a code is counting down. endCode(), newCode() and the
        // unsure state clear the flag.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun next() {
        main.removeCallbacks(tick)
        if (resumed && code != null && !unsure) tick.run()
    }

    private fun poll(c: LibbyApi.LinkCode, last: Boolean) {
        polling = true
        if (last) lastSent = true
        val my = gen
        worker.execute {
            val result = try {
                api.checkLink(c)
            } catch (e: Exception) {
                e
            }
            runOnUiThread {
                // An answer that lands after onDestroy is dropped.
                if (!isDestroyed) polled(c, my, result)
            }
        }
    }

    /**
     * Handles the answer to one timed check. polling is always cleared here, so the tick can send
     * the next check.
     */
    private fun polled(c: LibbyApi.LinkCode, my: Int, result: Any?) {
        polling = false
        lastAnswerAt = LibbyPlugin.now()
        // Runs before the gen test on purpose. An answer for an older code that reports a link
        // still ends whatever code is showing now, because the reader is linked either way.
        if (result is LibbyApi.LinkState.Linked || newlyLinked()) {
            // Linked, by this code or some other way: the code is done.
            endCode(null)
            return
        }
        // Any other answer for a code that has since ended or been replaced is dropped here.
        // polling and lastAnswerAt have already been reset above.
        if (my != gen || code !== c) return
        when {
            // After the code has run out, Libby still waiting on it means it was never used in time.
            result === LibbyApi.LinkState.Expired || (lastSent && result === LibbyApi.LinkState.Waiting) -> {
                endCode(RAN_OUT)
                return
            }
            result === LibbyApi.LinkState.Waiting -> {
                // Libby is still waiting for the code: back to the normal pace.
                pollDelay = POLL_MS
                PanelClean.text(this, status, "", resumed)
                next()
                return
            }
            // A LibbyError whose result is "whoa" is handled the same way as the slowUntil pause
            // in the tick.
            result is LibbyApi.LibbyError && result.result == "whoa" -> {
                endCode(pauseMessage())
                return
            }
            // Any other Libby error below 500 ends the code and shows its message. Errors of 500
            // and up, and other exceptions, fall through to the unsure or retry path below.
            result is LibbyApi.LibbyError && result.code < 500 -> {
                endCode(result.message)
                return
            }
        }
        if (lastSent) {
            // The code has run out and its last check got no answer: stop, and let the user
            // check again or show a new code.
            unsure = true
            message = UNSURE
            status.text = ""
            main.removeCallbacks(tick)
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            build()
            repainted()
            return
        }
        // Backs off on answers that were neither definite nor a dropped connection: 4 s, then 8 s,
        // then 16 s, and 16 s after that. An IOException keeps the current pace, and a Waiting
        // answer resets it to POLL_MS.
        if (result !is IOException) pollDelay = (pollDelay * 2).coerceAtMost(MAX_POLL_MS)
        // No answer yet: say so, and keep trying.
        // lint:paper: dev a small line on the setup-code page, not book text.
        PanelClean.text(this, status, "No answer from Libby yet. Still trying.", resumed)
        next()
    }

    /**
     * Ends the code shown, if any, and shows note; a null note clears the message. Stops the tick
     * and bumps gen so late answers are ignored.
     */
    private fun endCode(note: String?) {
        main.removeCallbacks(tick)
        gen++
        code = null
        unsure = false
        message = note
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        build()
        if (resumed) PanelClean.screenChanged(this)
    }

    private fun newCode() {
        if (busy) return
        // gen is bumped and the tick is stopped before asking for a new code, so answers still in
        // flight for the old code are ignored.
        gen++
        main.removeCallbacks(tick)
        code = null
        unsure = false
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        work {
            // If an account got linked while this was pending, no code is started; build() then
            // shows the libraries page.
            if (newlyLinked()) return@work { message = null }
            if (LibbyPlugin.now() < store.slowUntil) return@work { message = pauseMessage() }
            val c = api.startLink()
            return@work { begin(c) }
        }
    }

    /** Asks Libby once more about a code whose last check got no answer. */
    private fun check() {
        // Does nothing without a code on screen.
        val c = code ?: return
        if (busy) return
        if (LibbyPlugin.now() < store.slowUntil) {
            endCode(pauseMessage())
            return
        }
        busy = true
        build()
        repainted()
        val my = gen
        worker.execute {
            val result = try {
                api.checkLink(c)
            } catch (e: Exception) {
                e
            }
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                // busy is cleared before checked() rebuilds, or the buttons it draws would be
                // built dim and dead.
                busy = false
                checked(c, my, result)
            }
        }
    }

    /**
     * Handles the answer to a check asked for by hand. A code that has run out is never put back
     * on the countdown here.
     */
    private fun checked(c: LibbyApi.LinkCode, my: Int, result: Any?) {
        when {
            result is LibbyApi.LinkState.Linked || newlyLinked() -> endCode(null)
            // An answer for a code no longer showing changes nothing. The redraw only brings the
            // buttons back, since busy was cleared before this call.
            my != gen || code !== c -> {
                build()
                repainted()
            }
            result is LibbyApi.LibbyError && result.result == "whoa" -> endCode(pauseMessage())
            result is LibbyApi.LibbyError && result.code < 500 -> endCode(result.message)
            // check() only runs once the code has run out, so any state other than Linked, Waiting
            // included, means the code was never used in time.
            result is LibbyApi.LinkState -> endCode(RAN_OUT)
            else -> {
                message = STILL_UNSURE
                build()
                repainted()
            }
        }
    }

    private fun refresh() {
        work {
            api.sync()
            return@work { message = null }
        }
    }

    /**
     * Runs one step off the main thread while the page shows busy, then applies what the step
     * returns on the main thread and redraws. A failure leaves a message instead.
     */
    private fun work(step: () -> () -> Unit) {
        if (busy) return
        busy = true
        build()
        repainted()
        worker.execute {
            // step runs on the worker and only returns the change to make. The returned closure is
            // applied on the main thread, so page state is only touched there.
            val set: () -> Unit = try {
                step()
            } catch (e: LibbyApi.LibbyError) {
                // An expired or changed link leaves no message here.
                val text = when (e.result) {
                    "expired", "chip_changed" -> null
                    else -> e.message
                }
                { message = text }
            } catch (e: Exception) {
                { message = "No connection to Libby. Check Wi-Fi and try again." }
            }
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                val before = shownPage
                busy = false // before build, or every button below it stays dead
                set()
                build()
                // A new page repaints the whole panel; the same page only its changed part.
                if (shownPage != before) PanelClean.screenChanged(this) else repainted()
                // Restarts the tick when the step left a code on screen, as begin() does after
                // newCode(). With no code it does nothing.
                next()
            }
        }
    }

    /** Refreshes the scrolling part of the panel at text quality after a redraw. */
    private fun repainted() {
        PanelClean.changed(this, UpdateQuality.TEXT, PanelClean.partialArea(this, page))
    }

    // ---- drawn pieces ----

    private fun heading(text: String) = Design.text(this, text, 19f, 600).apply {
        setPadding(
            Design.dp(context, 20f),
            Design.dp(context, 24f),
            Design.dp(context, 20f),
            Design.dp(context, 4f),
        )
    }

    private fun para(text: String, strong: Boolean = false) =
        Design.text(this, text, 14.5f, if (strong) 500 else 400, Design.INK).apply {
            setPadding(
                Design.dp(context, 20f),
                Design.dp(context, 8f),
                Design.dp(context, 20f),
                Design.dp(context, 4f),
            )
            setLineSpacing(0f, 1.4f)
        }

    private fun pill(label: String, solid: Boolean, enabled: Boolean, onTap: () -> Unit): View =
        LinearLayout(this).apply {
            setPadding(Design.dp(context, 20f), Design.dp(context, 14f),
                Design.dp(context, 20f), 0)
            // enabled is fixed when the page is built. A button drawn while busy stays dead until
            // the next build(), even after busy clears.
            addView(Design.pillButton(this@LibbyAccountActivity, label, null, solid) { if (enabled) onTap() }.apply {
                layoutParams = LinearLayout.LayoutParams(-1, Design.dp(context, 50f))
                alpha = if (enabled) 1f else 0.5f
            })
        }

    companion object {
        const val EXTRA_CODE = "code"

        /** Time between checks of a code, and the most the wait backs off to. */
        const val POLL_MS = 4_000L
        const val MAX_POLL_MS = 16_000L

        const val RAN_OUT =
            "That code ran out before Libby had it. Open Enter Setup Code on your phone first, " +
                "then show a new code."

        const val UNSURE =
            "Libby could not be reached to finish. If you typed the code in time, tap Check " +
                "again; otherwise show a new code."

        const val STILL_UNSURE =
            "Still no answer from Libby. Check Wi-Fi, then tap Check again, or show a new code."

        /**
         * Tells where cards and loans appear, depending on whether Libby is shown on the shelf.
         */
        fun whereShown(store: LibbyStore) =
            if (store.enabled) "on your shelf"
            else "on your shelf once Show Libby on the shelf is on (Settings, Libby)"

        fun clockText(leftMs: Long): String {
            // Rounds up to whole seconds, so 0:00 shows only once no time is left: 1 ms shows
            // 0:01, and 59,001 ms becomes 60 s, shown as 1:00. Negative time counts as 0, and the
            // value is capped at 99 × 60 = 5,940 s, shown as 99:00.
            val s = ((leftMs.coerceAtLeast(0) + 999) / 1000).coerceAtMost(99 * 60)
            return "%d:%02d".format(s / 60, s % 60)
        }
    }
}
