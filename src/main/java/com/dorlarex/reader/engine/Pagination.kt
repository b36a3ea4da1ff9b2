package com.dorlarex.reader.engine

import android.graphics.Bitmap
import android.graphics.RectF
import com.dorlarex.reader.engine.model.Target

/**
 * A book laid out into screen pages (0-based). A position is a character offset into the
 * book's whole text for an EPUB, and a page number of the document for a PDF; it stays put when
 * the book is laid out again at another size, so it is what a reading place is saved as.
 * Coordinates are pixels of the page bitmap.
 */
interface Pagination {
    val width: Int
    val height: Int
    val count: Int

    /** Characters in the whole text (0 for a PDF), what data.Pages counts reference pages by. */
    val textChars: Int

    /** The table of contents as (title, page), what data.Chapters.of takes. */
    val chapters: List<Pair<String, Int>>

    /** The position where [page] starts. */
    fun start(page: Int): Int

    /** The page that holds [position]. */
    fun pageAt(position: Int): Int

    /** The page a table-of-contents entry or an internal link leads to. */
    fun pageFor(target: Target.Internal): Int

    /** The text of [page], one character per position from [start] (a picture or rule is U+FFFC). */
    fun text(page: Int): String = ""

    /** Draws [page] on white into [into], which is [width] x [height]. */
    fun draw(page: Int, into: Bitmap)

    /** The position under a point of [page], or -1 where there is no text. */
    fun positionAt(page: Int, x: Float, y: Float): Int = -1

    /** The boxes, one a line, that the positions [from] until [to] take on [page]. */
    fun rects(page: Int, from: Int, to: Int): List<RectF> = emptyList()

    /** The link under a point of [page], or null. */
    fun linkAt(page: Int, x: Float, y: Float): Target? = null
}
