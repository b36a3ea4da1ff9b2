/*
 * Runs Db on Robolectric's SQLite. It covers upgrading a hand-built version 1 file, adding, saving
 * and deleting books, the one-book cache behind bookmarksOf, and the single plugin row kept per
 * book. The add helper fills path, format and size. It returns the new id, or -1 when the uri is
 * already stored.
 */
package com.dorlarex.reader.data

import android.database.sqlite.SQLiteDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DbTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Lazy, so the upgrade test can write its own reader.db before Db first opens the file.
     */
    private val db by lazy { Db(ctx) }
    private fun add(uri: String, title: String = uri, author: String = "") = db.addBook(uri, "/$uri", title, author, "epub", 10)

    @Test fun aVersion1DatabaseGetsEveryLaterTableAndColumn() {
        // The tables as they stood before onUpgrade's first step: no anchors, no pages, no text_chars.
        val file = ctx.getDatabasePath("reader.db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { old ->
            old.execSQL("CREATE TABLE books (id INTEGER PRIMARY KEY AUTOINCREMENT, uri TEXT UNIQUE NOT NULL, path TEXT NOT NULL, title TEXT NOT NULL, author TEXT NOT NULL DEFAULT '', format TEXT NOT NULL, size INTEGER NOT NULL DEFAULT 0, added INTEGER NOT NULL, opened INTEGER NOT NULL DEFAULT 0, page INTEGER NOT NULL DEFAULT 0, page_count INTEGER NOT NULL DEFAULT 0, token INTEGER NOT NULL DEFAULT -1, progress REAL NOT NULL DEFAULT 0, finished INTEGER NOT NULL DEFAULT 0, typography TEXT NOT NULL DEFAULT '', pdf_view TEXT NOT NULL DEFAULT '')")
            old.execSQL("CREATE TABLE bookmarks (id INTEGER PRIMARY KEY AUTOINCREMENT, book INTEGER NOT NULL, page INTEGER NOT NULL, token INTEGER NOT NULL DEFAULT -1, label TEXT NOT NULL, created INTEGER NOT NULL)")
            old.execSQL("CREATE TABLE highlights (id INTEGER PRIMARY KEY AUTOINCREMENT, book INTEGER NOT NULL, page INTEGER NOT NULL, token INTEGER NOT NULL DEFAULT -1, text TEXT NOT NULL, quads TEXT NOT NULL, note TEXT NOT NULL DEFAULT '', created INTEGER NOT NULL)")
            old.execSQL("CREATE TABLE collections (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE NOT NULL)")
            old.execSQL("CREATE TABLE collection_books (collection INTEGER NOT NULL, book INTEGER NOT NULL, PRIMARY KEY (collection, book))")
            old.execSQL("INSERT INTO books (uri, path, title, format, added, page) VALUES ('content://old', '/old', 'Old', 'epub', 1, 7)")
            old.execSQL("INSERT INTO bookmarks (book, page, label, created) VALUES (1, 7, 'here', 1)")
            old.execSQL("INSERT INTO highlights (book, page, text, quads, created) VALUES (1, 7, 'words', '', 1)")
            // Marking the file as version 1 makes Db run every upgrade step when it opens.
            // Afterwards the file reports version 6.
            old.version = 1
        }
        val old = db.book(1)!!
        // The old row keeps its page and gains the new columns' defaults: textChars 0 and an empty
        // anchor.
        assertEquals(listOf(7, 0, ""), listOf(old.page, old.textChars, old.anchor))
        assertEquals(0, db.bookmarks(1).single().pages)
        assertEquals(listOf("", 0), db.highlights(1).single().let { listOf(it.anchor, it.pages) })
        db.saveTextChars(1, 4800)
        // Plugin books and catalogs exist only after the upgrade, so these writes show their
        // tables were made.
        db.setPluginBook(1, "libby", "r1", 99)
        db.addCatalog("Feed", "http://feed", "", "")
        assertEquals(4800, db.book(1)!!.textChars)
        assertEquals("r1", db.pluginRef(1))
        assertEquals("Feed", db.catalogs().single().name)
        assertEquals(6, db.readableDatabase.version)
    }

    @Test fun booksAreAddedOnceSavedAndDeletedWithWhatHangsOnThem() {
        val a = add("content://a", "Peace and War", "Tolstoy")
        assertEquals(-1L, add("content://a", "Other"))
        // saveProgress stores page, pageCount, anchor and opened. The changed title is not
        // written, as the reread shows.
        db.book(a)!!.apply { page = 12; pageCount = 40; anchor = "p3"; opened = 5; title = "Not saved" }.let(db::saveProgress)
        val saved = db.book(a)!!
        assertEquals(listOf(12, 40, "p3", "Peace and War"), listOf(saved.page, saved.pageCount, saved.anchor, saved.title))
        assertEquals(a, db.books().first().id)   // opened last comes first
        db.addBookmark(a, 1, 0, "x"); db.addHighlight(a, 1, 0, "t", "")
        db.setPluginBook(a, "libby", "r", 0)
        // Deleting the book also removes its bookmarks, highlights and plugin row.
        db.deleteBook(a)
        assertNull(db.book(a))
        assertEquals(listOf(0, 0), listOf(db.bookmarks(a).size, db.highlights(a).size))
        assertNull(db.pluginRef(a))
    }

    /**
     * bookmarksOf keeps one book's list and hands back the same instance until any bookmark write.
     * A lookup for another book, or deleting any book, also drops the cached list.
     */
    @Test fun bookmarksOfIsCachedUntilAnyBookmarkWrite() {
        val a = add("content://a"); val b = add("content://b")
        val first = db.bookmarksOf(a)
        assertSame(first, db.bookmarksOf(a))
        val id = db.addBookmark(a, 9, 4, "nine")
        val added = db.bookmarksOf(a)
        assertEquals(listOf(9), added.map { it.page })
        db.placeBookmark(id, 3, 100)
        val placed = db.bookmarksOf(a)
        // placeBookmark changes page and pages but leaves token and label as added.
        assertEquals(listOf(3, 100, 4L, "nine"), placed.single().let { listOf(it.page, it.pages, it.token, it.label) })
        db.bookmarksOf(b)   // another book takes the cache
        assertNotSame(placed, db.bookmarksOf(a))
        db.deleteBookmark(id)
        assertEquals(0, db.bookmarksOf(a).size)
        db.addBookmark(a, 1, 0, "one")
        val kept = db.bookmarksOf(a)
        db.deleteBook(b)
        // The deleted book is b, yet a's cached list is still rebuilt.
        assertNotSame(kept, db.bookmarksOf(a))
    }

    @Test fun pluginBooksKeepOneRowPerBook() {
        val a = add("content://a"); val b = add("content://b")
        assertEquals(emptyList<Any>(), db.pluginBooks("libby"))
        db.setPluginBook(a, "libby", "old", 1)
        db.setPluginBook(a, "libby", "new", 2)
        db.setPluginBook(b, "other", "x", 3)
        // The second call for book a replaces the first, and the "other" plugin's row is not
        // listed. Each pair holds the book and the number last set, here 2.
        assertEquals(listOf(a to 2L), db.pluginBooks("libby").map { it.first.id to it.second })
        assertEquals(a, db.pluginBook("libby", "new"))
        // The replaced ref no longer finds the book.
        assertNull(db.pluginBook("libby", "old"))
    }
}
