package com.dorlarex.reader.ui

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.dorlarex.reader.data.Db
import com.dorlarex.reader.data.Importer
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.PdfStandIn

/** A PDF goes onto the shelf and is read page by page, under the stand-in for the PDF renderer. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [PdfStandIn::class, PdfStandIn.Page::class])
class PdfReadingTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Test fun aPdfIsAddedAndReadPageByPage() {
        val pages = (1..3).joinToString("\n") { "$it 0 obj << /Type /Page /MediaBox [0 0 300 400] >> endobj" }
        val f = tmp.newFile("slides.pdf").apply { writeText("%PDF-1.4\n$pages\n9 0 obj << /Type /Pages /Count 3 >> endobj\n%%EOF\n") }
        val id = (Importer(app, Db.of(app)).importFile(f) as Importer.Result.Added).id

        val a = Robolectric.buildActivity(ReaderActivity::class.java,
            Intent(app, ReaderActivity::class.java).putExtra("book", id)).setup().get()
        val until = System.currentTimeMillis() + 20_000
        while (a.pagination == null && System.currentTimeMillis() < until) { Thread.sleep(10); looper.idle() }
        assertEquals(3, a.pagination!!.count)
        a.go(1)
        assertEquals(1, a.page)

        // The page the stand-in drew is on the screen: its frame is ink on the paper.
        val bmp = views(a.window.decorView).filterIsInstance<PageView>().single().bitmap!!
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        assert(px.any { android.graphics.Color.red(it) < 100 })
        assertEquals(1, Db.of(app).book(id)!!.page)
    }

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
}
