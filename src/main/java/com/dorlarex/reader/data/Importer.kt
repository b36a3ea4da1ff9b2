package com.dorlarex.reader.data

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.provider.DocumentsContract
import com.dorlarex.reader.engine.Book
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest

/**
 * Puts books on the shelf. A document the app can read in place (a file, or one a storage
 * provider has a path for) is referenced; anything else is copied into filesDir/books. The
 * engine reads its title, author and cover; the cover is kept as [coverFile].
 *
 * A book is known by its address (the canonical uri, the books table's uri) and, for a copy
 * under another address, by its print: a digest of its bytes, compared between books of the
 * same size.
 */
class Importer(private val ctx: Context, private val db: Db) {
    /** A document in a folder: [uri] under the folder's grant, [address] as the shelf knows it, [key] for the Prefs marks. */
    class Found(val uri: Uri, val address: String, val key: String, val size: Long)

    sealed class Result {
        class Added(val id: Long) : Result()
        class Exists(val id: Long) : Result()
        /** Not a book this reader takes. */
        class Skipped(val name: String, val why: String) : Result()
        /** Meant to be a book, but could not be read or kept. */
        class Failed(val name: String, val why: String) : Result()
    }

    private val cr = ctx.contentResolver

    fun importUri(uri: Uri): Result {
        val address = canonical(uri).toString()
        db.bookByUri(address)?.let { return Result.Exists(it.id) }
        val name = nameOf(uri)
        val ext = formatOf(name, cr.getType(uri)) ?: return Result.Skipped(name, NOT_A_BOOK)
        val local = Grants.pathOf(cr, uri)?.takeIf { it.canRead() }
        val file = local ?: try {
            copy(name, ext) { cr.openInputStream(uri) ?: throw IOException("the provider gave no data") }
        } catch (e: Exception) {
            return Result.Failed(name, "It could not be read (${e.message}).")
        }
        // Kept so that removing the book later can reach the document through its provider.
        if (uri.scheme == "content") Grants.keep(cr, uri)
        return add(file, local == null, name, ext, address)
    }

    /**
     * Imports a file the app holds (a download, the inbox); it is copied, so the caller may delete
     * it. [source] is the address it came from (the books table's uri), or "" for the copy's own.
     */
    fun importFile(f: File, displayName: String = f.name, source: String = ""): Result {
        if (source.isNotEmpty()) db.bookByUri(source)?.let { return Result.Exists(it.id) }
        val ext = formatOf(displayName, null) ?: return Result.Skipped(displayName, NOT_A_BOOK)
        val copy = try {
            copy(displayName, ext) { f.inputStream() }
        } catch (e: IOException) {
            return Result.Failed(displayName, "It could not be read (${e.message}).")
        }
        return add(copy, true, displayName, ext, source.ifEmpty { Uri.fromFile(copy).toString() })
    }

    /** Imports every document under the folder [tree], telling [each] how it went, until [stop]. */
    fun scanTree(tree: Uri, each: (Found, Result) -> Unit, stop: () -> Boolean) =
        walkTree(tree, { each(it, importUri(it.uri)) }, stop)

    /** Tells [each] of every document under the folder [tree], subfolders included, until [stop]. */
    fun walkTree(tree: Uri, each: (Found) -> Unit, stop: () -> Boolean) {
        val dirs = ArrayDeque(listOf(DocumentsContract.getTreeDocumentId(tree)))
        while (dirs.isNotEmpty()) {
            val found = ArrayList<Found>()
            cr.query(DocumentsContract.buildChildDocumentsUriUsingTree(tree, dirs.removeFirst()),
                arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_MIME_TYPE,
                    DocumentsContract.Document.COLUMN_SIZE), null, null, null)?.use { c ->
                while (c.moveToNext()) {
                    if (c.getString(1) == DocumentsContract.Document.MIME_TYPE_DIR) { dirs.add(c.getString(0)); continue }
                    val uri = DocumentsContract.buildDocumentUriUsingTree(tree, c.getString(0))
                    val address = canonical(uri).toString()
                    found.add(Found(uri, address, "$address|${c.getLong(2)}", c.getLong(2)))
                }
            }
            // The cursor is closed before the slow part.
            for (f in found) {
                if (stop()) return
                each(f)
            }
        }
    }

    /** Whether the shelf has the book at this address. */
    fun has(uri: Uri): Boolean = db.bookByUri(canonical(uri).toString()) != null

    /** The print of the document's bytes, or null when it can't be read. */
    fun print(uri: Uri): String? = try {
        cr.openInputStream(uri)?.use(::digest)
    } catch (e: Exception) {
        null
    }

    /** Finishes an import of [file]: a copy of a book on the shelf is dropped, a new one read and added. */
    private fun add(file: File, copied: Boolean, name: String, ext: String, address: String): Result {
        val size = file.length()
        val print = try { file.inputStream().use(::digest) } catch (e: IOException) { null }
        val same = db.books(where = "size=?", args = arrayOf(size.toString())).firstOrNull {
            print != null && File(it.path).takeIf(File::canRead)?.inputStream()?.use(::digest) == print
        }
        if (same != null) {
            if (copied) file.delete()
            return Result.Exists(same.id)
        }
        val book = try {
            Book.open(file, ext)
        } catch (e: Exception) {
            if (copied) file.delete()
            return Result.Failed(name, "This ${ext.uppercase()} could not be opened (${e.message ?: e.javaClass.simpleName}).")
        }
        book.use {
            val id = db.addBook(address, file.path, it.title.ifBlank { name.substringBeforeLast('.') }, it.author, ext, size)
            try { keepCover(it, id) } catch (_: Exception) { /* a book without a cover is still a book */ }
            return Result.Added(id)
        }
    }

    /** Saves the book's cover, cut out of its paper margin when it has one. */
    private fun keepCover(book: Book, id: Long) {
        val bmp = book.cover(COVER_WIDTH) ?: return
        val w = bmp.width
        val h = bmp.height
        val px = IntArray(w * h).also { bmp.getPixels(it, 0, w, 0, 0, w, h) }
        val art = CoverTrim.picture(px, w, h)?.let { (l, t, r, b) -> Bitmap.createBitmap(bmp, l, t, r - l, b - t) } ?: bmp
        val out = coverFile(ctx, id)
        out.parentFile?.mkdirs()
        out.outputStream().use { art.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    /** Copies into filesDir/books under [name], numbered when the name is taken. */
    private fun copy(name: String, ext: String, open: () -> InputStream): File {
        val dir = File(ctx.filesDir, "books").apply { mkdirs() }
        val stem = name.substringBeforeLast('.').replace('/', '_').ifBlank { "book" }
        var f = File(dir, "$stem.$ext")
        var n = 1
        while (f.exists()) f = File(dir, "$stem-${++n}.$ext")
        try {
            open().use { input -> f.outputStream().use { input.copyTo(it) } }
        } catch (e: Exception) {
            f.delete()
            throw e
        }
        return f
    }

    private fun nameOf(uri: Uri): String =
        Grants.displayName(cr, uri) ?: uri.lastPathSegment?.substringAfterLast('/') ?: uri.toString()

    companion object {
        private const val NOT_A_BOOK = "Not an EPUB or PDF file, so it was not added."
        /** Covers are kept at least this wide; the shelf shrinks them. */
        private const val COVER_WIDTH = 600

        /** Where the cover of book [id] is kept (no file when the book has none). */
        fun coverFile(ctx: Context, id: Long) = File(ctx.filesDir, "covers/$id.jpg")

        /**
         * The address of a document: one reached through a folder's grant is the same document as
         * the one picked alone, so its tree part is dropped.
         */
        fun canonical(uri: Uri): Uri {
            if (uri.scheme != "content" || !DocumentsContract.isTreeUri(uri)) return uri
            val id = try { DocumentsContract.getDocumentId(uri) } catch (e: IllegalArgumentException) { return uri }
            return DocumentsContract.buildDocumentUri(uri.authority, id)
        }

        /** The format of a document by its name's extension, or by its type when the name has none we know. */
        private fun formatOf(name: String, type: String?): String? =
            name.substringAfterLast('.', "").lowercase().takeIf { it in Book.EXTENSIONS }
                ?: type?.let(Opds::extFor)?.takeIf { it in Book.EXTENSIONS }

        private fun digest(input: InputStream): String {
            val md = MessageDigest.getInstance("SHA-1")
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
            return md.digest().joinToString("") { "%02x".format(it) }
        }
    }
}
