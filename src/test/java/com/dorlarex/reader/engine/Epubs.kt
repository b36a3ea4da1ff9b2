/*
 * Writes a small EPUB zip for tests. It holds the mimetype entry, container.xml pointing at
 * OEBPS/content.opf, a package with metadata, manifest and spine, a nav document linking each
 * chapter, one XHTML file per chapter, and an optional cover. Chapter index i gives manifest id
 * c$i, file text/c$i.xhtml, a spine itemref and a nav link, so the four always agree. Title,
 * author, headings and paragraphs go into the XML as given, unescaped, which is how EngineTest
 * passes inline em markup.
 */
package com.dorlarex.reader.engine

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Makes small EPUB files for tests: one XHTML document a chapter, an EPUB 3 nav, an optional cover. */
object Epubs {
    /** [chapters] are (heading, body paragraphs); [cover] is the bytes of a PNG. */
    fun make(
        file: File, title: String, author: String,
        chapters: List<Pair<String, List<String>>>, cover: ByteArray? = null,
    ): File {
        ZipOutputStream(file.outputStream()).use { z ->
            fun put(name: String, bytes: ByteArray) { z.putNextEntry(ZipEntry(name)); z.write(bytes); z.closeEntry() }
            // Text entries are encoded as UTF-8, the default for toByteArray and the encoding the
            // chapter files declare.
            fun put(name: String, text: String) = put(name, text.toByteArray())
            // mimetype is written first, as EPUB puts it ahead of the other entries.
            put("mimetype", "application/epub+zip")
            put("META-INF/container.xml", """<?xml version="1.0"?>
<container version="1.0" xmlns="urn:oasis:names:tc:opendocument:xmlns:container">
<rootfiles><rootfile full-path="OEBPS/content.opf" media-type="application/oebps-package+xml"/></rootfiles></container>""")
            // Manifest items and spine entries are numbered by list index, so reading order
            // follows the chapters list.
            val items = chapters.indices.joinToString("\n") { """<item id="c$it" href="text/c$it.xhtml" media-type="application/xhtml+xml"/>""" }
            val spine = chapters.indices.joinToString("\n") { """<itemref idref="c$it"/>""" }
            // properties="nav" marks the nav item as the EPUB 3 table of contents, and the cover
            // item appears only when cover bytes are given.
            put("OEBPS/content.opf", """<?xml version="1.0"?>
<package xmlns="http://www.idpf.org/2007/opf" version="3.0"><metadata xmlns:dc="http://purl.org/dc/elements/1.1/">
<dc:title>$title</dc:title><dc:creator>$author</dc:creator></metadata>
<manifest><item id="nav" href="nav.xhtml" properties="nav" media-type="application/xhtml+xml"/>
${if (cover != null) """<item id="cover" href="images/cover.png" properties="cover-image" media-type="image/png"/>""" else ""}
$items</manifest><spine>$spine</spine></package>""")
            // Links are relative to OEBPS, where nav.xhtml sits, and point at whole chapter files
            // without fragments.
            val links = chapters.withIndex().joinToString("") { (i, c) -> """<li><a href="text/c$i.xhtml">${c.first}</a></li>""" }
            put("OEBPS/nav.xhtml", """<html xmlns="http://www.w3.org/1999/xhtml" xmlns:epub="http://www.idpf.org/2007/ops">
<body><nav epub:type="toc"><ol>$links</ol></nav></body></html>""")
            // Each chapter file begins with an h1 of its heading, followed by one p element per
            // paragraph string.
            chapters.forEachIndexed { i, (heading, paras) ->
                put("OEBPS/text/c$i.xhtml", """<?xml version="1.0" encoding="utf-8"?>
<html xmlns="http://www.w3.org/1999/xhtml"><head><title>$heading</title></head><body>
<h1 id="top$i">$heading</h1>
${paras.joinToString("\n") { "<p>$it</p>" }}
</body></html>""")
            }
            // The cover goes to OEBPS/images/cover.png, the path its manifest item names.
            cover?.let { put("OEBPS/images/cover.png", it) }
        }
        return file
    }
}
