// Stand-in for the platform's PDF renderer, which Robolectric can't run (it has no native PDF
// library): a shadow of PdfRenderer that reads the page count and page sizes from the file's page
// objects and draws each page as plain paper with a frame and its page number. It lets the app's
// own PDF code run; it renders none of the document's content.
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow

@Implements(PdfRenderer::class)
class PdfStandIn {
    @RealObject private lateinit var real: PdfRenderer
    /** Each page's width and height in points. */
    var sizes: List<Pair<Int, Int>> = emptyList()

    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) {
        val text = FileInputStream(input.fileDescriptor).readBytes().toString(Charsets.ISO_8859_1)
        if (!text.startsWith("%PDF-")) throw java.io.IOException("not a PDF")
        sizes = PAGE.findAll(text).map { m ->
            val box = BOX.find(m.value)?.groupValues
            if (box == null) 612 to 792
            else (box[3].toFloat() - box[1].toFloat()).toInt() to (box[4].toFloat() - box[2].toFloat()).toInt()
        }.toList()
    }

    @Implementation fun getPageCount(): Int = sizes.size

    @Implementation
    fun openPage(index: Int): PdfRenderer.Page {
        if (index !in sizes.indices) throw IllegalArgumentException("Invalid page index")
        return Shadow.newInstance(PdfRenderer.Page::class.java,
            arrayOf(PdfRenderer::class.java, Int::class.javaPrimitiveType), arrayOf(real, index))
    }

    @Implementation fun close() {}

    @Implements(PdfRenderer.Page::class)
    class Page {
        private var size = 0 to 0
        private var index = 0

        @Implementation
        fun __constructor__(renderer: PdfRenderer, index: Int) {
            this.index = index
            size = Shadow.extract<PdfStandIn>(renderer).sizes[index]
        }

        @Implementation fun getWidth() = size.first
        @Implementation fun getHeight() = size.second

        @Implementation
        fun render(into: Bitmap, clip: Rect?, transform: Matrix?, mode: Int) {
            val c = Canvas(into)
            transform?.let(c::concat)
            val ink = Paint().apply { color = Color.BLACK; style = Paint.Style.STROKE; strokeWidth = 4f }
            c.drawRect(36f, 36f, size.first - 36f, size.second - 36f, ink)
            ink.style = Paint.Style.FILL
            ink.textSize = size.first / 6f
            c.drawText("${index + 1}", size.first / 2f, size.second / 2f, ink)
        }

        @Implementation fun close() {}
    }

    private companion object {
        // A page object: "/Type /Page" but not "/Pages", up to the end of its object.
        val PAGE = Regex("""/Type\s*/Page(?![a-zA-Z])[\s\S]*?endobj""")
        val BOX = Regex("""/MediaBox\s*\[\s*([-\d.]+)\s+([-\d.]+)\s+([-\d.]+)\s+([-\d.]+)\s*]""")
    }
}
