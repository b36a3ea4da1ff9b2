package com.dorlarex.reader.engine

import android.content.res.Resources
import android.graphics.Bitmap
import android.util.DisplayMetrics
import com.dorlarex.reader.data.PdfView
import com.dorlarex.reader.data.Typography
import java.io.Closeable
import java.io.File

/**
 * An opened book: what the shelf shows of it, and its pages at a given size.
 * Open one with [open]; close it when the reader is done.
 */
abstract class Book : Closeable {
    abstract val title: String
    abstract val author: String

    /** The cover at least [width] pixels wide when the picture is that large, or null. */
    abstract fun cover(width: Int): Bitmap?

    /**
     * The book laid out into pages of [width] x [height] pixels. An EPUB is set in [type]
     * (sizes in sp and dp, through [metrics]); a PDF is drawn with [view]. Slow for a long
     * book: call it off the main thread.
     */
    abstract fun paginate(
        width: Int, height: Int,
        type: Typography = Typography(),
        view: PdfView = PdfView(),
        metrics: DisplayMetrics = Resources.getSystem().displayMetrics,
    ): Pagination

    companion object {
        /** The formats the reader opens, as file extensions. */
        val EXTENSIONS = listOf("epub", "pdf")

        /**
         * Opens [file] as the format [ext] names (its own extension by default). Throws an
         * IOException or another exception when the file is not a readable book of that format.
         */
        fun open(file: File, ext: String = file.extension.lowercase()): Book = when (ext) {
            "epub" -> Epub(file)
            "pdf" -> Pdf(file)
            else -> throw IllegalArgumentException("Not a format this reader opens: $ext")
        }
    }
}
