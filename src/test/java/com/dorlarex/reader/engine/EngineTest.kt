/*
 * Paginates and draws a two-chapter EPUB that Epubs.make writes into a temporary folder. It runs
 * under Robolectric with native graphics, so text is really measured and rendered. book() opens a
 * fresh Book for each test, and use closes it. The checks cover page starts against pageAt,
 * chapters starting their own pages, type size changing the page count, and a drawn point mapping
 * back to its text position.
 */
package com.dorlarex.reader.engine

import android.graphics.Bitmap
import android.graphics.Color
import com.dorlarex.reader.data.Chapters
import com.dorlarex.reader.data.Typography
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EngineTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun book(): Book {
        // The em tags, the nbsp entity and the mdash entity check that markup is dropped and
        // entities become characters, as the startsWith check on page 0 shows.
        val para = "The <em>river</em> ran&nbsp;on past the mill &mdash; and the miller counted the sacks again. "
        return Book.open(Epubs.make(tmp.newFile("b.epub"), "River", "A. Writer",
            listOf("One" to List(30) { para.repeat(3) }, "Two" to List(30) { para.repeat(3) })))
    }

    @Test fun pagesAnEpubAndFindsPagesByPosition() = book().use { b ->
        val p = b.paginate(480, 640, Typography(textSize = 16f))
        assertTrue(p.count > 4)
        // Each page's start position must map back to that page's index.
        for (i in 0 until p.count) assertEquals(i, p.pageAt(p.start(i)))
        // A position inside a page leads back to that page.
        assertEquals(3, p.pageAt(p.start(3) + 5))
        assertTrue(p.text(0).startsWith("One\nThe river ran\u00a0on past the mill — and"))
        // The second chapter starts a page of its own, found through the contents.
        val two = p.chapters[1].second
        assertTrue(two > 0 && p.text(two).startsWith("Two"))
        assertEquals("Two", Chapters.of(p.chapters).titleAt(two + 1))
        // Larger type takes more pages.
        assertTrue(b.paginate(480, 640, Typography(textSize = 24f)).count > p.count)
    }

    @Test fun drawsAPageIntoABitmap() = book().use { b ->
        val p = b.paginate(480, 640)
        // The bitmap takes the paginator's own width and height, so the page fills it exactly.
        val bmp = Bitmap.createBitmap(p.width, p.height, Bitmap.Config.ARGB_8888)
        p.draw(1, bmp)
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        // The top-left pixel is margin and stays white, while more than 1000 pixels with a dark
        // red channel show that text was drawn.
        assertEquals(Color.WHITE, px[0])
        assertTrue(px.count { Color.red(it) < 128 } > 1000)
        // The text under a point of a drawn line is the page's.
        val r = p.rects(1, p.start(1), p.start(1) + 3).single()
        assertEquals(p.start(1), p.positionAt(1, r.left + 1, r.centerY()))
    }
}
