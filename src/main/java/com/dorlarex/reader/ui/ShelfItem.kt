/*
 * Wraps the three kinds of shelf entry in one sealed type, so callers can read title, author,
 * source, opened, added and key without knowing which kind they hold. Book takes its fields from a
 * database book and stops being current once finished. The Libby loan and hold take title and
 * author from the record's info and always report added as zero. Their keys are a letter plus card
 * and item id, so a loan and a hold of the same title keep distinct keys.
 */
package com.dorlarex.reader.ui

import com.dorlarex.reader.data.Db
import com.dorlarex.reader.plugin.libby.Hold
import com.dorlarex.reader.plugin.libby.Loan

/** One entry on the shelf: a local book, a Libby loan or a Libby hold. */
sealed class ShelfItem {
    abstract val title: String
    abstract val author: String
    abstract val source: Source
    abstract val opened: Long
    abstract val added: Long

    /** Stable identity of the entry. */
    abstract val key: String

    /** Current = being read: opened at least once. */
    open val current: Boolean get() = opened > 0

    class Book(val book: Db.Book, override val source: Source, val ends: Long = 0) : ShelfItem() {
        override val title: String get() = book.title
        override val author: String get() = book.author
        override val opened: Long get() = book.opened
        override val added: Long get() = book.added
        override val key: String get() = "b" + book.id
        // A finished book is no longer current.
        override val current: Boolean get() = book.opened > 0 && !book.finished
    }

    class LibbyLoan(val loan: Loan, override val opened: Long = 0,
                    val read: Int = -1, val offline: Int = -1) : ShelfItem() {
        override val source: Source get() = Source.LIBBY
        override val title: String get() = loan.info.title
        override val author: String get() = loan.info.author
        override val added: Long get() = 0L
        override val key: String get() = "l" + loan.cardId + "/" + loan.info.id
    }

    /**
     * A hold is never current, and it always reports opened as zero.
     */
    class LibbyHold(val hold: Hold) : ShelfItem() {
        override val source: Source get() = Source.LIBBY
        override val title: String get() = hold.info.title
        override val author: String get() = hold.info.author
        override val opened: Long get() = 0L
        override val added: Long get() = 0L
        override val key: String get() = "h" + hold.cardId + "/" + hold.info.id
        override val current: Boolean get() = false
    }
}
