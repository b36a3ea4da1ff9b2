/*
 * Keeps the reader's library in one SQLite database: books with their reading state, bookmarks,
 * highlights, collections, catalogs with credentials, and links from books to plugin references.
 * of hands out one helper per application context, and every query goes through that helper's
 * readable or writable database. bookmarksOf caches bookmark lists against a process-wide write
 * counter; each bookmark write and deleteBook advances it, so the next read goes back to the
 * table. Child rows refer to books only by id, so deleteBook removes them by hand before the book
 * itself.
 */
package com.dorlarex.reader.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.Collections
import java.util.concurrent.atomic.AtomicLong

/** Catalogs with their credentials. */
private const val CATALOGS = "CREATE TABLE IF NOT EXISTS catalogs (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, url TEXT NOT NULL, user TEXT NOT NULL DEFAULT '', pass TEXT NOT NULL DEFAULT '')"

/** A plugin's remote identity for a local book. */
private const val PLUGIN_BOOKS = "CREATE TABLE IF NOT EXISTS plugin_books (book INTEGER PRIMARY KEY, plugin TEXT NOT NULL, ref TEXT NOT NULL, ends INTEGER NOT NULL DEFAULT 0)"

class Db(context: Context) :
    SQLiteOpenHelper(context.applicationContext, "reader.db", null, VERSION) {

    // Счётчик записей в bookmarks: по нему bookmarksOf решает, можно ли отдать кэш.
    companion object {
        /**
         * Raise this with each new onUpgrade step; onCreate must build the newest schema directly,
         * since a fresh install never runs onUpgrade.
         */
        private const val VERSION = 6

        @Volatile private var shared: Db? = null
        @Volatile private var sharedFor: Context? = null
        /**
         * Lives in the companion, so the counter is shared by every Db instance, while each
         * instance keeps its own bookmarksSeen.
         */
        private val bookmarkWrites = AtomicLong()

        // Одно подключение на контекст приложения; пересоздаётся, если контекст сменился.
        fun of(context: Context): Db {
            val app = context.applicationContext
            // Lock-free fast path: when the application context is the same one, the volatile
            // instance is returned without synchronizing.
            shared?.let { if (sharedFor === app) return it }
            return synchronized(this) {
                // Checked again under the lock, so two threads racing past the fast path build
                // only one helper.
                shared?.takeIf { sharedFor === app } ?: Db(app).also {
                    shared = it
                    sharedFor = app
                }
            }
        }
    }

    // Кэш помнит книгу, значение счётчика записей и список закладок.
    @Volatile
    private var bookmarksSeen: Triple<Long, Long, List<Bookmark>>? = null

    /**
     * Builds the full version-6 schema in one pass, including the columns that older databases
     * gain through onUpgrade.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE books (
            id INTEGER PRIMARY KEY AUTOINCREMENT,
            uri TEXT UNIQUE NOT NULL,
            path TEXT NOT NULL,
            title TEXT NOT NULL,
            author TEXT NOT NULL DEFAULT '',
            format TEXT NOT NULL,
            size INTEGER NOT NULL DEFAULT 0,
            added INTEGER NOT NULL,
            opened INTEGER NOT NULL DEFAULT 0,
            page INTEGER NOT NULL DEFAULT 0,
            page_count INTEGER NOT NULL DEFAULT 0,
            token INTEGER NOT NULL DEFAULT -1,
            progress REAL NOT NULL DEFAULT 0,
            finished INTEGER NOT NULL DEFAULT 0,
            typography TEXT NOT NULL DEFAULT '',
            pdf_view TEXT NOT NULL DEFAULT '',
            anchor TEXT NOT NULL DEFAULT '',
            text_chars INTEGER NOT NULL DEFAULT 0)"""
        )
        db.execSQL(
            """CREATE TABLE bookmarks (
            id INTEGER PRIMARY KEY AUTOINCREMENT,
            book INTEGER NOT NULL,
            page INTEGER NOT NULL,
            token INTEGER NOT NULL DEFAULT -1,
            label TEXT NOT NULL,
            created INTEGER NOT NULL,
            pages INTEGER NOT NULL DEFAULT 0)"""
        )
        db.execSQL(
            """CREATE TABLE highlights (
            id INTEGER PRIMARY KEY AUTOINCREMENT,
            book INTEGER NOT NULL,
            page INTEGER NOT NULL,
            token INTEGER NOT NULL DEFAULT -1,
            text TEXT NOT NULL,
            quads TEXT NOT NULL,
            note TEXT NOT NULL DEFAULT '',
            created INTEGER NOT NULL,
            anchor TEXT NOT NULL DEFAULT '',
            pages INTEGER NOT NULL DEFAULT 0)"""
        )
        db.execSQL("CREATE TABLE collections (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE NOT NULL)")
        db.execSQL("CREATE TABLE collection_books (collection INTEGER NOT NULL, book INTEGER NOT NULL, PRIMARY KEY (collection, book))")
        // CATALOGS and PLUGIN_BOOKS use IF NOT EXISTS, so the same statements serve here and in
        // onUpgrade.
        db.execSQL(CATALOGS)
        db.execSQL(PLUGIN_BOOKS)
        db.execSQL("CREATE INDEX bm_book ON bookmarks(book)")
        // Highlights are indexed by book and page because highlights(book, page) filters on both.
        db.execSQL("CREATE INDEX hl_book ON highlights(book, page)")
    }

    /**
     * Each step runs when the stored version is below it, so a database at version 1 gets every
     * step in one call. The steps touch different tables or columns, so running the version 5 step
     * before the version 3 one changes nothing. Every query here names its columns, so the table
     * position of an added column does not matter.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) db.execSQL("ALTER TABLE highlights ADD COLUMN anchor TEXT NOT NULL DEFAULT ''")
        if (oldVersion < 4)
            db.execSQL(CATALOGS)
        if (oldVersion < 5)
            db.execSQL("ALTER TABLE books ADD COLUMN text_chars INTEGER NOT NULL DEFAULT 0")
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE books ADD COLUMN anchor TEXT NOT NULL DEFAULT ''")
            // pages=0 у старых записей
            db.execSQL("ALTER TABLE bookmarks ADD COLUMN pages INTEGER NOT NULL DEFAULT 0")
            db.execSQL("ALTER TABLE highlights ADD COLUMN pages INTEGER NOT NULL DEFAULT 0")
        }
        if (oldVersion < 6)
            db.execSQL(PLUGIN_BOOKS)
    }

    // ---------- каталоги ----------

    class Catalog(val id: Long, val name: String, val url: String, val user: String, val pass: String)

    fun catalogs(): List<Catalog> {
        val out = ArrayList<Catalog>()
        /**
         * Names sort case-insensitively, so 'alpha' comes before 'Beta'.
         */
        readableDatabase.query("catalogs", arrayOf("id", "name", "url", "user", "pass"), null, null, null, null, "name COLLATE NOCASE").use { c ->
            while (c.moveToNext()) out.add(Catalog(c.getLong(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4)))
        }
        return out
    }

    /**
     * Returns the new row id, or -1 if SQLite rejects the insert.
     */
    fun addCatalog(name: String, url: String, user: String, pass: String): Long =
        writableDatabase.insert("catalogs", null, ContentValues().apply {
            put("name", name); put("url", url); put("user", user); put("pass", pass)
        })

    fun updateCatalog(id: Long, name: String, url: String, user: String, pass: String) {
        writableDatabase.update("catalogs", ContentValues().apply {
            put("name", name); put("url", url); put("user", user); put("pass", pass)
        }, "id=?", arrayOf(id.toString()))
    }

    fun deleteCatalog(id: Long) {
        writableDatabase.delete("catalogs", "id=?", arrayOf(id.toString()))
    }

    /**
     * Changing the mutable fields changes nothing on disk until the book is passed to
     * saveProgress, rename or another save method.
     */
    class Book(
        val id: Long,
        val uri: String,
        val path: String,
        var title: String,
        var author: String,
        val format: String,
        val size: Long,
        val added: Long,
        var opened: Long,
        var page: Int,
        var pageCount: Int,
        var token: Long,
        var progress: Float,
        var finished: Boolean,
        var typography: String,
        var pdfView: String,
        var anchor: String = "",
        var textChars: Int = 0
    )

    /** pages = 0 у записей, созданных до версии 3 схемы */
    class Bookmark(val id: Long, val book: Long, val page: Int, val token: Long, val label: String, val created: Long, val pages: Int = 0)

    /**
     * quads, anchor and note are stored as the given strings; pages is 0 for rows older than
     * schema version 3.
     */
    class Highlight(val id: Long, val book: Long, val page: Int, val token: Long, val text: String, val quads: String, var note: String, val created: Long, val anchor: String = "", val pages: Int = 0)

    class Collection(val id: Long, val name: String, val count: Int)

    /**
     * This column order fixes the indexes that book(c) reads, and booksIn prefixes the same list,
     * so a new column must be appended here and read at the next index there.
     */
    private val bookCols = arrayOf("id", "uri", "path", "title", "author", "format", "size", "added", "opened", "page", "page_count", "token", "progress", "finished", "typography", "pdf_view", "anchor", "text_chars")

    private fun book(c: Cursor) = Book(
        c.getLong(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5),
        c.getLong(6), c.getLong(7), c.getLong(8), c.getInt(9), c.getInt(10), c.getLong(11),
        c.getFloat(12), c.getInt(13) != 0, c.getString(14), c.getString(15), c.getString(16), c.getInt(17)
    )

    /**
     * order and where are spliced into the SQL as given; only args are bound. By default a book
     * opened at 100 sorts before one opened at 50, and never-opened books (opened 0) fall to the
     * end, newest added first.
     */
    fun books(order: String = "opened DESC, added DESC", where: String? = null, args: Array<String>? = null): List<Book> {
        val out = ArrayList<Book>()
        readableDatabase.query("books", bookCols, where, args, null, null, order).use { c ->
            while (c.moveToNext()) out.add(book(c))
        }
        return out
    }

    fun book(id: Long): Book? {
        readableDatabase.query("books", bookCols, "id=?", arrayOf(id.toString()), null, null, null).use { c ->
            return if (c.moveToFirst()) book(c) else null
        }
    }

    fun bookByUri(uri: String): Book? {
        readableDatabase.query("books", bookCols, "uri=?", arrayOf(uri), null, null, null).use { c ->
            return if (c.moveToFirst()) book(c) else null
        }
    }

    /**
     * The query is bound inside the pattern, so % and _ typed by the user still act as LIKE
     * wildcards; SQLite's LIKE ignores ASCII case.
     */
    fun search(q: String): List<Book> =
        books(where = "title LIKE ? OR author LIKE ?", args = arrayOf("%$q%", "%$q%"))

    /**
     * uri is UNIQUE, so adding a known uri keeps the existing row and returns -1 instead of a new
     * id.
     */
    fun addBook(uri: String, path: String, title: String, author: String, format: String, size: Long): Long =
        writableDatabase.insertWithOnConflict("books", null, ContentValues().apply {
            put("uri", uri); put("path", path); put("title", title); put("author", author)
            put("format", format); put("size", size); put("added", System.currentTimeMillis())
        }, SQLiteDatabase.CONFLICT_IGNORE)

    /**
     * text_chars stays 0 for a book until a count is saved here.
     */
    fun saveTextChars(id: Long, n: Int) {
        writableDatabase.update("books", ContentValues().apply {
            put("text_chars", n)
        }, "id=?", arrayOf(id.toString()))
    }

    /**
     * Writes only reading-state columns; title, author, typography and the PDF view stay as
     * stored.
     */
    fun saveProgress(b: Book) {
        writableDatabase.update("books", ContentValues().apply {
            put("opened", b.opened); put("page", b.page); put("page_count", b.pageCount)
            put("token", b.token); put("anchor", b.anchor); put("progress", b.progress); put("finished", if (b.finished) 1 else 0)
        }, "id=?", arrayOf(b.id.toString()))
    }

    fun saveFinished(id: Long, finished: Boolean) {
        writableDatabase.update("books", ContentValues().apply { put("finished", if (finished) 1 else 0) },
            "id=?", arrayOf(id.toString()))
    }

    fun saveTypography(id: Long, json: String) {
        writableDatabase.update("books", ContentValues().apply { put("typography", json) }, "id=?", arrayOf(id.toString()))
    }

    fun savePdfView(id: Long, json: String) {
        writableDatabase.update("books", ContentValues().apply { put("pdf_view", json) }, "id=?", arrayOf(id.toString()))
    }

    fun rename(id: Long, title: String, author: String) {
        writableDatabase.update("books", ContentValues().apply { put("title", title); put("author", author) }, "id=?", arrayOf(id.toString()))
    }

    fun deleteBook(id: Long) {
        val where = arrayOf(id.toString())
        // Rows that point at the book are removed first, since the schema has no foreign keys to
        // do it.
        writableDatabase.delete("bookmarks", "book=?", where)
        writableDatabase.delete("highlights", "book=?", where)
        writableDatabase.delete("collection_books", "book=?", where)
        writableDatabase.delete("plugin_books", "book=?", where)
        writableDatabase.delete("books", "id=?", where)
        // Advanced after the bookmarks are gone, so bookmarksOf does not return a list it cached
        // for this book again.
        bookmarkWrites.incrementAndGet()
    }

    // ---------- книги плагинов ----------

    fun setPluginBook(book: Long, plugin: String, ref: String, ends: Long) {
        // book is the primary key, so a book has at most one plugin link, and setting it again
        // replaces plugin, ref and ends.
        writableDatabase.insertWithOnConflict("plugin_books", null, ContentValues().apply {
            put("book", book); put("plugin", plugin); put("ref", ref); put("ends", ends)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /** Книги плагина вместе со значением ends, в порядке полки. */
    fun pluginBooks(plugin: String): List<Pair<Book, Long>> {
        val ends = HashMap<Long, Long>()
        // Collects ends per linked book id first; those ids then form the IN list for a single
        // books query.
        readableDatabase.query("plugin_books", arrayOf("book", "ends"), "plugin=?", arrayOf(plugin), null, null, null)
            .use { while (it.moveToNext()) ends[it.getLong(0)] = it.getLong(1) }
        // With no linked books there is no IN list to build, so the books table is not queried.
        if (ends.isEmpty()) return emptyList()
        // The ids are Longs, so the joined list holds only digits and commas.
        val books = books("opened DESC, added DESC", "id IN (${ends.keys.joinToString(",")})")
        // Books come back in books order, most recently opened first, each paired with its stored
        // ends.
        return books.map { it to (ends[it.id] ?: 0L) }
    }

    /** ref книги у плагина или null, если книга не из плагина. */
    fun pluginRef(book: Long): String? =
        readableDatabase.query("plugin_books", arrayOf("ref"), "book=?", arrayOf(book.toString()), null, null, null)
            .use { if (it.moveToFirst()) it.getString(0) else null }

    /** id книги по плагину и его ref или null, если такой книги нет */
    fun pluginBook(plugin: String, ref: String): Long? =
        readableDatabase.query("plugin_books", arrayOf("book"), "plugin=? AND ref=?", arrayOf(plugin, ref), null, null, null)
            .use { if (it.moveToFirst()) it.getLong(0) else null }

    // ---------- закладки ----------

    fun bookmarks(book: Long): List<Bookmark> {
        val out = ArrayList<Bookmark>()
        // Sorted by page, and by creation time within a page.
        readableDatabase.query("bookmarks", arrayOf("id", "book", "page", "token", "label", "created", "pages"), "book=?", arrayOf(book.toString()), null, null, "page ASC, created ASC").use { c ->
            while (c.moveToNext()) out.add(Bookmark(c.getLong(0), c.getLong(1), c.getInt(2), c.getLong(3), c.getString(4), c.getLong(5), c.getInt(6)))
        }
        return out
    }

    /**
     * Неизменяемый список закладок книги; отдаётся из кэша, пока та же книга
     * и с прошлого чтения не было записей в закладки.
     */
    fun bookmarksOf(book: Long): List<Bookmark> {
        // The counter is read before the query, so a write that lands during the query leaves the
        // cache tagged with the older value, and the next call reads the table again.
        val gen = bookmarkWrites.get()
        // Example: two calls for book 7 with no write between them return the same list; after
        // addBookmark the counter values differ and the table is queried again. Only one book is
        // held, so asking for book 8 replaces it.
        bookmarksSeen?.let { (b, g, list) -> if (b == book && g == gen) return list }
        return Collections.unmodifiableList(bookmarks(book)).also {
            bookmarksSeen = Triple(book, gen, it)
        }
    }

    /**
     * The counter advances after the insert even when the insert returns -1.
     */
    fun addBookmark(book: Long, page: Int, token: Long, label: String, pages: Int = 0): Long =
        writableDatabase.insert("bookmarks", null, ContentValues().apply {
            put("book", book); put("page", page); put("token", token)
            put("label", label); put("created", System.currentTimeMillis()); put("pages", pages)
        }).also { bookmarkWrites.incrementAndGet() }

    /** Переносит закладку; token и label меняются, только если заданы */
    fun placeBookmark(id: Long, page: Int, pages: Int, token: Long? = null, label: String? = null) {
        // A null token or label leaves that column as stored; page and pages are always written.
        writableDatabase.update("bookmarks", ContentValues().apply {
            put("page", page); put("pages", pages)
            if (token != null) put("token", token)
            if (label != null) put("label", label)
        }, "id=?", arrayOf(id.toString()))
        bookmarkWrites.incrementAndGet()
    }

    fun deleteBookmark(id: Long) {
        writableDatabase.delete("bookmarks", "id=?", arrayOf(id.toString()))
        bookmarkWrites.incrementAndGet()
    }

    // Выполняет запись и сдвигает счётчик закладок.
    private fun <T> bookmarkWrite(write: () -> T): T {
        val result = write()
        bookmarkWrites.incrementAndGet()
        return result
    }

    // ---------- выделения ----------

    fun highlights(book: Long, page: Int = -1): List<Highlight> {
        // A negative page, the default, returns the book's highlights on every page; otherwise
        // only that page's.
        val out = ArrayList<Highlight>()
        readableDatabase.query("highlights", arrayOf("id", "book", "page", "token", "text", "quads", "note", "created", "anchor", "pages"),
            if (page < 0) "book=?" else "book=? AND page=?",
            if (page < 0) arrayOf(book.toString()) else arrayOf(book.toString(), page.toString()),
            null, null, "page ASC, created ASC").use { c ->
            while (c.moveToNext()) out.add(Highlight(c.getLong(0), c.getLong(1), c.getInt(2), c.getLong(3), c.getString(4), c.getString(5), c.getString(6), c.getLong(7), c.getString(8), c.getInt(9)))
        }
        return out
    }

    /**
     * Highlight writes leave the bookmark counter alone; only bookmark lists are cached.
     */
    fun addHighlight(book: Long, page: Int, token: Long, text: String, quads: String, note: String = "", anchor: String = "", pages: Int = 0): Long =
        writableDatabase.insert("highlights", null, ContentValues().apply {
            put("book", book); put("page", page); put("token", token); put("text", text)
            put("quads", quads); put("note", note); put("created", System.currentTimeMillis())
            put("anchor", anchor); put("pages", pages)
        })

    /** Меняет положение выделения; текст не трогает, token меняется, только если задан */
    fun placeHighlight(id: Long, page: Int, quads: String, pages: Int, token: Long? = null) {
        // text, note and anchor stay as stored, and a null token keeps the old token.
        writableDatabase.update("highlights", ContentValues().apply {
            put("page", page); put("quads", quads); put("pages", pages)
            if (token != null) put("token", token)
        }, "id=?", arrayOf(id.toString()))
    }

    /**
     * let {} drops the updated-row count, so the function returns Unit.
     */
    fun setNote(id: Long, note: String) =
        writableDatabase.update("highlights", ContentValues().apply { put("note", note) }, "id=?", arrayOf(id.toString())).let {}

    fun deleteHighlight(id: Long) =
        writableDatabase.delete("highlights", "id=?", arrayOf(id.toString())).let {}

    // ---------- подборки ----------

    fun collections(): List<Collection> {
        val out = ArrayList<Collection>()
        // The count comes from a correlated subquery, so a collection with no books still appears,
        // with a count of 0.
        readableDatabase.rawQuery(
            "SELECT c.id, c.name, (SELECT COUNT(*) FROM collection_books cb WHERE cb.collection=c.id) FROM collections c ORDER BY c.name COLLATE NOCASE",
            null
        ).use { c ->
            while (c.moveToNext()) out.add(Collection(c.getLong(0), c.getString(1), c.getInt(2)))
        }
        return out
    }

    /**
     * name is UNIQUE, so a name already taken adds no row and returns -1.
     */
    fun addCollection(name: String): Long =
        writableDatabase.insertWithOnConflict("collections", null, ContentValues().apply { put("name", name) }, SQLiteDatabase.CONFLICT_IGNORE)

    fun renameCollection(id: Long, name: String) =
        writableDatabase.update("collections", ContentValues().apply { put("name", name) }, "id=?", arrayOf(id.toString())).let {}

    /**
     * Memberships are removed first, since nothing in the schema drops them with the collection.
     */
    fun deleteCollection(id: Long) {
        writableDatabase.delete("collection_books", "collection=?", arrayOf(id.toString()))
        writableDatabase.delete("collections", "id=?", arrayOf(id.toString()))
    }

    fun booksIn(collection: Long): List<Book> {
        val out = ArrayList<Book>()
        // Selects the bookCols columns with a b. prefix, in the same order, so book(c) reads them
        // unchanged; results come most recently opened first.
        readableDatabase.rawQuery(
            "SELECT b." + bookCols.joinToString(", b.") + " FROM books b JOIN collection_books cb ON cb.book=b.id WHERE cb.collection=? ORDER BY b.opened DESC, b.added DESC",
            arrayOf(collection.toString())
        ).use { c -> while (c.moveToNext()) out.add(book(c)) }
        return out
    }

    /**
     * Ids of every collection that holds the book; empty if it is in none.
     */
    fun collectionsOf(book: Long): Set<Long> {
        val out = HashSet<Long>()
        readableDatabase.query("collection_books", arrayOf("collection"), "book=?", arrayOf(book.toString()), null, null, null).use { c ->
            while (c.moveToNext()) out.add(c.getLong(0))
        }
        return out
    }

    /**
     * Has the same effect if repeated: the (collection, book) primary key makes a second add do
     * nothing, and removing an absent pair deletes nothing.
     */
    fun setInCollection(collection: Long, book: Long, inside: Boolean) {
        if (inside) writableDatabase.insertWithOnConflict("collection_books", null, ContentValues().apply {
            put("collection", collection); put("book", book)
        }, SQLiteDatabase.CONFLICT_IGNORE)
        else writableDatabase.delete("collection_books", "collection=? AND book=?", arrayOf(collection.toString(), book.toString()))
    }
}
