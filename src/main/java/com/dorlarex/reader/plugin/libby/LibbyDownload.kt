package com.dorlarex.reader.plugin.libby

import java.io.File
import java.io.FileInputStream

object LibbyDownload {
    /** Why the finished download is not one of the accepted formats, read off its first bytes: a
     *  web page or a license can arrive in the book's place. Null is the accepted format. */
    fun refusal(f: File, ext: String): String? {
        // A single read fills up to 64 bytes; every check below looks only at this prefix.
        val buf = ByteArray(64)
        // A file that cannot be opened or read is reported as empty.
        val n = try {
            FileInputStream(f).use { it.read(buf) }
        } catch (e: Exception) {
            -1
        }
        if (n <= 0) return "The download was empty. Nothing was added. Try again."
        val head = String(buf, 0, n, Charsets.ISO_8859_1)
        // A UTF-8 byte order mark, as its three bytes read in ISO-8859-1.
        if (head.removePrefix("\u00ef\u00bb\u00bf").trimStart().startsWith("<")) {
            return "Libby sent a web page or a license instead of the book, so nothing was added. " +
                "Try again later, or read it in Libby."
        }
        // EPUB is a ZIP container, and ZIP files begin with PK.
        if (ext == "epub" && !head.startsWith("PK")) return "The download is not an EPUB file, so nothing was added."
        if (ext == "pdf" && !head.startsWith("%PDF")) return "The download is not a PDF file, so nothing was added."
        return null
    }
}
