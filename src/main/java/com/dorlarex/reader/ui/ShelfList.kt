/*
 * ShelfList turns stored books and library loans into shelf entries, then orders, filters and
 * labels them for display. items merges both sources into one list, and sorted and matching
 * reorder and narrow it. detail, gridLines, compactLine, chip and badge each build text for one
 * entry. They share loanLine, offlineLine and readLine for the loan and progress pieces. Every
 * function works only from its arguments, and now defaults to the current clock so a caller can
 * pass a fixed time.
 */
package com.dorlarex.reader.ui

import com.dorlarex.reader.data.Db
import com.dorlarex.reader.data.ReadingTime
import com.dorlarex.reader.plugin.libby.LibbyText
import com.dorlarex.reader.plugin.libby.Loan

object ShelfList {
    fun sourceOf(b: Db.Book, libbyBooks: Set<Long>): Source = when {
        // The library test runs first, so a book whose id has a loan end time is library-sourced
        // even when its uri is a web address.
        b.id in libbyBooks || b.uri.startsWith("libby:") -> Source.LIBBY
        b.uri.startsWith("http://", true) || b.uri.startsWith("https://", true) -> Source.WEB
        else -> Source.LOCAL
    }

    /**
     * Books missing from libbyEnds get an end time of 0, which loanLine turns into no line. Loans
     * whose "cardId/infoId" key is in downloaded are dropped. The rest look up opened, read and
     * offline by info id, with read and offline defaulting to -1.
     */
    fun items(
        books: List<Db.Book>,
        libbyEnds: Map<Long, Long>,
        loans: List<Loan>,
        downloaded: Set<String>,
        opened: (String) -> Long,
        read: (String) -> Int = { -1 },
        offline: (String) -> Int = { -1 },
    ): List<ShelfItem> = books.map { ShelfItem.Book(it, sourceOf(it, libbyEnds.keys), libbyEnds[it.id] ?: 0L) } +
        loans.filter { "${it.cardId}/${it.info.id}" !in downloaded }
            .map { ShelfItem.LibbyLoan(it, opened(it.info.id), read(it.info.id), offline(it.info.id)) }

    /**
     * An unrecognised sort key falls back to most recently opened first, with ties broken by
     * newest added.
     */
    fun sorted(items: List<ShelfItem>, sort: String): List<ShelfItem> = when (sort) {
        "title" -> items.sortedBy { it.title.lowercase() }
        "author" -> items.sortedWith(compareBy({ it.author.lowercase() }, { it.title.lowercase() }))
        "added" -> items.sortedByDescending { it.added }
        else -> items.sortedWith(compareByDescending<ShelfItem> { it.opened }.thenByDescending { it.added })
    }

    fun matching(items: List<ShelfItem>, q: String): List<ShelfItem> =
        if (q.isEmpty()) items else items.filter {
            // Both checks ignore case and match anywhere in the text.
            it.title.contains(q, true) || it.author.contains(q, true)
        }

    // An end time of 1 marks a loan that is already over.
    fun loanLine(ends: Long, now: Long = System.currentTimeMillis()): String? {
        // A value of zero or below means there is no loan to describe.
        if (ends <= 0) return null
        // An end time of 1 reads as ended even when now is 0.
        if (ends == 1L || ends <= now) return "Loan ended"
        // A blank due text becomes null so that listOfNotNull drops it.
        return LibbyText.due(ends, now).ifBlank { null }
    }

    /**
     * Null parts are dropped before joining, so no doubled separators appear.
     */
    fun detail(item: ShelfItem, reading: String = "", now: Long = System.currentTimeMillis()): String =
        when (item) {
            is ShelfItem.Book -> listOfNotNull(
                item.source.label,
                if (item.source == Source.LIBBY) loanLine(item.ends, now) else null,
                reading.ifBlank { null },
            ).joinToString("  ·  ")
            is ShelfItem.LibbyLoan -> listOfNotNull(
                item.source.label,
                loanLine(item.loan.expires, now),
                LibbyText.readsAs(item.loan.info),
                offlineLine(item),
                readLine(item),
            ).joinToString("  ·  ")
            is ShelfItem.LibbyHold -> "${item.source.label}  ·  ${LibbyText.holdLine(item.hold)}"
        }

    // No line once the download is complete or when its state is unknown.
    fun offlineLine(item: ShelfItem.LibbyLoan): String? = when {
        // Checking 100 first means a finished download shows nothing rather than "Downloading
        // 100%".
        item.offline >= 100 -> null
        item.offline > 0 -> "Downloading ${item.offline}%"
        // At 0 the text has no percentage; negatives such as the -1 default fall through to null.
        item.offline == 0 -> "Downloading"
        else -> null
    }

    /**
     * A value of 130 shows "100% completed"; zero or below shows nothing.
     */
    private fun readLine(item: ShelfItem.LibbyLoan): String? =
        if (item.read > 0) "${item.read.coerceAtMost(100)}% completed" else null

    // Up to two rows: source and format first, loan and progress second.
    fun gridLines(item: ShelfItem, chips: Boolean = true, now: Long = System.currentTimeMillis()): String =
        when (item) {
            is ShelfItem.Book -> {
                val top = listOfNotNull(
                    item.source.label,
                    item.book.format.uppercase().ifBlank { null },
                ).joinToString("  ·  ")
                // When chips is true the percentage is left out, and the tail may end up blank.
                val tail = listOfNotNull(
                    if (item.source == Source.LIBBY) loanLine(item.ends, now) else null,
                    if (chips) null
                    else "${ReadingTime.percent(item.book.page, item.book.pageCount, item.book.progress)}% completed",
                ).joinToString("  ·  ")
                // A blank tail is dropped, so the result is one row with no trailing newline.
                listOfNotNull(top, tail.ifBlank { null }).joinToString("\n")
            }
            is ShelfItem.LibbyLoan -> {
                val loan = loanLine(item.loan.expires, now)
                // Unlike a book, a loan shows its loan line on the first row beside the source.
                val top = item.source.label + (loan?.let { "  ·  $it" } ?: "")
                val tail = listOfNotNull(
                    LibbyText.readsAs(item.loan.info),
                    offlineLine(item),
                    if (chips) null else readLine(item),
                ).joinToString("  ·  ")
                listOfNotNull(top, tail.ifBlank { null }).joinToString("\n")
            }
            is ShelfItem.LibbyHold ->
                if (chips) item.source.label
                else "${item.source.label}\n${LibbyText.holdLine(item.hold)}"
        }

    fun chip(item: ShelfItem): String = when (item) {
        is ShelfItem.Book -> {
            val pct = ReadingTime.percent(item.book.page, item.book.pageCount, item.book.progress)
            when {
                // Percentage rules come first; the finished flag is consulted only when the
                // percentage is 0 or less.
                pct >= 100 -> "FINISHED"
                pct > 0 -> "$pct% COMPLETED"
                item.book.finished -> "FINISHED"
                item.book.opened > 0 -> "STARTED"
                else -> "UNREAD"
            }
        }
        is ShelfItem.LibbyLoan -> when {
            item.read >= 100 -> "FINISHED"
            item.read > 0 -> "${item.read}% COMPLETED"
            // A read value of 0 counts as started even if never opened, while the -1 default falls
            // through.
            item.opened > 0 || item.read == 0 -> "STARTED"
            // The kind check runs only for loans that are neither readable nor have a download
            // format.
            !item.loan.info.readable && item.loan.info.downloadFormat == null ->
                if (item.loan.info.kind == "audiobook") "AUDIOBOOK" else "IN LIBBY"
            else -> "UNREAD"
        }
        is ShelfItem.LibbyHold -> when {
            // Availability is checked before suspension, so an available paused hold reads as
            // ready.
            item.hold.isAvailable -> "READY TO BORROW"
            item.hold.suspended -> "PAUSED"
            else -> LibbyText.place(item.hold.position)?.uppercase() ?: "ON HOLD"
        }
    }

    /**
     * Unlike chip, this gives null for unread or merely started entries.
     */
    fun badge(item: ShelfItem): String? = when (item) {
        is ShelfItem.Book -> {
            val pct = ReadingTime.percent(item.book.page, item.book.pageCount, item.book.progress)
            when {
                pct > 0 -> "$pct%"
                item.book.finished -> "Finished"
                else -> null
            }
        }
        is ShelfItem.LibbyLoan -> when {
            item.read >= 100 -> "Finished"
            item.read > 0 -> "${item.read}%"
            else -> null
        }
        is ShelfItem.LibbyHold -> when {
            item.hold.isAvailable -> "Ready"
            item.hold.suspended -> "Paused"
            else -> LibbyText.place(item.hold.position)?.replaceFirstChar { it.uppercase() } ?: "On hold"
        }
    }

    // Author, source, then the loan line or the format.
    fun compactLine(item: ShelfItem, now: Long = System.currentTimeMillis()): String {
        val who = item.author.ifBlank { null }
        // For library books the loan line wins, with the format as the fallback when there is no
        // loan line.
        val second = when (item) {
            is ShelfItem.Book ->
                if (item.source == Source.LIBBY) loanLine(item.ends, now)
                    ?: item.book.format.uppercase().ifBlank { null }
                else item.book.format.uppercase().ifBlank { null }
            is ShelfItem.LibbyLoan -> loanLine(item.loan.expires, now)
            is ShelfItem.LibbyHold -> null
        }
        return listOfNotNull(who, item.source.label, second).joinToString("  ·  ")
    }

}
