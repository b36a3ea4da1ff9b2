/*
 * Drives Importer over epubs built with Epubs.make, through both importFile and importUri with
 * file uris. Results arrive as Added, Exists, Skipped or Failed. Added and Exists carry the book
 * id, and Failed carries the file name. Books and covers land in the Db and files folder shared
 * through Db.of.
 */
package com.dorlarex.reader.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import com.dorlarex.reader.engine.Epubs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImporterTest {
    @get:Rule val tmp = TemporaryFolder()
    private val ctx = RuntimeEnvironment.getApplication()
    private val db = Db.of(ctx)
    private val importer = Importer(ctx, db)

    /**
     * Every book made here has the same title, author and two chapters. Only the file name and the
     * optional cover bytes differ.
     */
    private fun epub(name: String, cover: ByteArray? = null) = Epubs.make(tmp.newFile(name), "The Mill", "Ann Writer",
        listOf("One" to listOf("It began."), "Two" to listOf("It ended.")), cover)

    @Test fun addsAnEpubWithTitleAuthorAndATrimmedCover() {
        // Dark artwork on a white margin: the kept cover is the artwork alone.
        val art = Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888)
        // The page is white, with a blue rectangle from (50,50) to (350,500) inside the 400×600
        // canvas.
        Canvas(art).apply { drawColor(Color.WHITE); clipRect(50, 50, 350, 500); drawColor(Color.BLUE) }
        val png = ByteArrayOutputStream().also { art.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // The temp file's name is ignored. The given name and the third argument supply the
        // display name and the stored uri.
        val r = importer.importFile(epub("download.tmp", png), "mill.epub", "https://books.example/mill")
        val book = db.book((r as Importer.Result.Added).id)!!
        assertEquals(listOf("The Mill", "Ann Writer", "epub", "https://books.example/mill"),
            listOf(book.title, book.author, book.format, book.uri))
        val cover = BitmapFactory.decodeFile(Importer.coverFile(ctx, book.id).path)
        // Trimming the white margin leaves the blue area alone: 350−50 = 300 wide, 500−50 = 450
        // tall.
        assertEquals(300 to 450, cover.width to cover.height)
    }

    @Test fun knowsABookByItsAddressAndByItsPrint() {
        val f = epub("a.epub")
        val id = (importer.importUri(Uri.fromFile(f)) as Importer.Result.Added).id
        // The same address again gives Exists with the first id.
        assertEquals(id, (importer.importUri(Uri.fromFile(f)) as Importer.Result.Exists).id)
        // The same bytes under another address are the same book, and no second row is made.
        val copy = f.copyTo(tmp.root.resolve("elsewhere/b.epub"))
        // The copy's bytes match, so importUri finds the first book by its print.
        assertEquals(id, (importer.importUri(Uri.fromFile(copy)) as Importer.Result.Exists).id)
        // has answers false for the copy's address: it goes by address only, while importUri also
        // matches by print.
        assertFalse(importer.has(Uri.fromFile(copy)))
        assertEquals(importer.print(Uri.fromFile(f)), importer.print(Uri.fromFile(copy)))
        assertEquals(1, db.books().size)
    }

    @Test fun refusesWhatIsNotABookAndWhatItCannotRead() {
        // Three arbitrary bytes under a picture name are skipped, not failed.
        val picture = tmp.newFile("cat.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val broken = tmp.newFile("broken.epub").apply { writeText("not a zip") }
        assertTrue(importer.importUri(Uri.fromFile(picture)) is Importer.Result.Skipped)
        // A .epub that is not a zip fails, and the result carries the file name.
        val failed = importer.importFile(broken) as Importer.Result.Failed
        assertEquals("broken.epub", failed.name)
        assertTrue(db.books().isEmpty())
        // The copy made for the failed import is not left behind.
        assertTrue(ctx.filesDir.resolve("books").list().isNullOrEmpty())
    }
}
