package com.dorlarex.reader.ui

import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import com.dorlarex.reader.data.BookIndex
import com.dorlarex.reader.engine.Pagination
import java.util.concurrent.FutureTask

/**
 * "Ask about the book": the book's [BookIndex], built from the laid-out pages off the main thread
 * the first time the question is opened and kept while the book is open, asked a typed question up
 * to the page shown. Another layout (a new text size) has other pages, so it builds the index anew.
 */
class AskBook(private val reader: ReaderActivity) {
    private var built: Pair<Pagination, FutureTask<BookIndex>>? = null

    /** The index of [p]'s pages, started on its own thread when there is none for them yet. */
    private fun index(p: Pagination): FutureTask<BookIndex> =
        built?.takeIf { it.first === p }?.second
            ?: FutureTask { BookIndex.build((0 until p.count).map { p.text(it) }) }
                .also { built = p to it; Thread(it).start() }

    /** The question dialog; the index is built while the question is typed. */
    fun show() {
        val p = reader.pagination ?: return
        index(p)
        val field = Design.field(reader, "Who is \u2026? What happened to \u2026?", Design.Icon.SEARCH)
        val box = LinearLayout(reader).apply {
            setPadding(Design.dp(reader, 20f), Design.dp(reader, 8f), Design.dp(reader, 20f), 0)
            addView(field, LinearLayout.LayoutParams(-1, Design.dp(reader, 48f)))
        }
        Design.dialog(reader).setTitle("Ask about the book").setView(box)
            .setNegativeButton("Close", null)
            .setPositiveButton("Ask") { _, _ -> ask(p, Design.fieldEdit(field).text.toString()) }.show()
    }

    private fun ask(p: Pagination, question: String) {
        val upTo = reader.page
        val index = index(p)
        Thread {
            val answer = index.get().ask(question, upTo)
            reader.runOnUiThread { if (!reader.isDestroyed) answer(question, answer, upTo) }
        }.start()
    }

    /** The entity, where it came in, the mentions so far, and how many lie ahead. */
    private fun answer(question: String, a: BookIndex.Answer, upTo: Int) {
        val body = LinearLayout(reader).apply { orientation = LinearLayout.VERTICAL }
        // A name not yet met by the page reached is withheld with its mentions.
        val d = Design.dialog(reader).setTitle(a.entity?.takeIf { a.intro != null }?.name ?: question.trim())
            .setView(ScrollView(reader).apply { addView(body) }).setNegativeButton("Close", null).create()
        fun mention(m: BookIndex.Mention): View =
            Design.choiceRow(reader, m.text, reader.pageName(m.page), "", false, chevron = false, strong = false) {}
        a.intro?.let { body.addView(Design.sectionLabel(reader, "First met")); body.addView(mention(it)) }
        // "What happened" lists the recent mentions, which can reach back to the introduction.
        val since = a.mentions.filter { it !== a.intro }
        if (since.isNotEmpty()) body.addView(Design.sectionLabel(reader, if (a.intro != null) "Since then" else "Found"))
        for (m in since) { body.addView(mention(m)); body.addView(Design.rowRule(reader)) }
        if (a.intro == null && since.isEmpty()) body.addView(Design.sheetNote(reader, "Nothing about that up to ${reader.pageName(upTo).lowercase()}."))
        body.addView(Design.sheetNote(reader, when (a.ahead) {
            0 -> "Nothing more lies ahead."
            1 -> "One more mention lies ahead, past your page."
            else -> "${a.ahead} more mentions lie ahead, past your page."
        }))
        d.show()
    }
}
