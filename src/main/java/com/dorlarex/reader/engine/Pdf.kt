package com.dorlarex.reader.engine

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.util.DisplayMetrics
import com.dorlarex.reader.data.PdfView
import com.dorlarex.reader.data.Typography
import com.dorlarex.reader.engine.model.Target
import java.io.File

/**
 * A PDF, drawn by the platform's PdfRenderer. It has no contents or text here; its title is
 * left to the file's name.
 */
internal class Pdf(file: File) : Book() {
    private val fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    private val renderer = try {
        PdfRenderer(fd)
    } catch (e: Exception) {
        fd.close()
        throw e
    }
    override val title = ""
    override val author = ""
    val pageCount get() = renderer.pageCount

    /**
     * Draws the part [box] (in points) of document page [index] into [into], scaled by [scale]
     * and moved by [dx], [dy] pixels. The renderer opens one page at a time.
     */
    fun render(index: Int, into: Bitmap, box: RectF, scale: Float, dx: Float, dy: Float) = synchronized(this) {
        into.eraseColor(Color.WHITE)
        renderer.openPage(index).use { page ->
            val m = Matrix().apply { setTranslate(-box.left, -box.top); postScale(scale, scale); postTranslate(dx, dy) }
            page.render(into, null, m, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
        }
    }

    /** The size of document page [index] in points. */
    fun size(index: Int): RectF = synchronized(this) {
        renderer.openPage(index).use { RectF(0f, 0f, it.width.toFloat(), it.height.toFloat()) }
    }

    /** The part of page [index] that is not blank paper, in points, found on a small drawing of it. */
    fun content(index: Int): RectF {
        val all = size(index)
        val scale = 200f / all.width()
        val w = 200
        val h = (all.height() * scale).toInt().coerceAtLeast(1)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        render(index, bmp, all, scale, 0f, 0f)
        val px = IntArray(w * h).also { bmp.getPixels(it, 0, w, 0, 0, w, h) }
        bmp.recycle()
        var l = w; var t = h; var r = -1; var b = -1
        for (y in 0 until h) for (x in 0 until w) {
            val c = px[y * w + x]
            if (Color.red(c) > 240 && Color.green(c) > 240 && Color.blue(c) > 240) continue
            if (x < l) l = x; if (x > r) r = x; if (y < t) t = y; if (y > b) b = y
        }
        return if (r < 0) all else RectF(l / scale, t / scale, (r + 1) / scale, (b + 1) / scale)
    }

    override fun cover(width: Int): Bitmap? {
        val box = size(0)
        val scale = width / box.width()
        return Bitmap.createBitmap(width, (box.height() * scale).toInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            .also { render(0, it, box, scale, 0f, 0f) }
    }

    override fun paginate(width: Int, height: Int, type: Typography, view: PdfView, metrics: DisplayMetrics): Pagination =
        PdfPages(this, width, height, view)

    override fun close() {
        renderer.close()
        fd.close()
    }
}

/**
 * A PDF's pages under a [PdfView]: "fit-width" scales a page to the screen's width and shows a
 * page taller than the screen in screen-high slices; any other mode fits the whole page. [zoom]
 * multiplies the scale (a wider page is shown centred), and [crop] cuts the blank margins off.
 * A position is a document page.
 */
internal class PdfPages(
    private val pdf: Pdf,
    override val width: Int,
    override val height: Int,
    private val view: PdfView,
) : Pagination {
    /** Slice [slice] of document page [index]. */
    private class Page(val index: Int, val slice: Int)

    private val boxes = (0 until pdf.pageCount).map { if (view.crop) pdf.content(it) else pdf.size(it) }
    private val pages = ArrayList<Page>()

    init {
        boxes.forEachIndexed { i, box ->
            val slices = if (view.mode == "fit-width") Math.ceil((box.height() * scale(box) / height).toDouble()).toInt() else 1
            for (s in 0 until slices.coerceAtLeast(1)) pages.add(Page(i, s))
        }
    }

    override val count get() = pages.size
    override val textChars = 0
    override val chapters = emptyList<Pair<String, Int>>()

    private fun scale(box: RectF) = view.zoom *
        if (view.mode == "fit-width") width / box.width() else minOf(width / box.width(), height / box.height())

    override fun start(page: Int) = pages[page].index

    override fun pageAt(position: Int) = pages.indexOfFirst { it.index >= position }.let { if (it < 0) pages.size - 1 else it }

    override fun pageFor(target: Target.Internal) = pageAt(target.chapter)

    override fun draw(page: Int, into: Bitmap) {
        val p = pages[page]
        val box = boxes[p.index]
        val s = scale(box)
        // Centred across; a page shorter than the screen centred down it too.
        val dx = (width - box.width() * s) / 2
        val dy = if (box.height() * s <= height) (height - box.height() * s) / 2 else -p.slice * height.toFloat()
        pdf.render(p.index, into, box, s, dx, dy)
    }
}
