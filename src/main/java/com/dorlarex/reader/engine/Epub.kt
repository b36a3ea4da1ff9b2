package com.dorlarex.reader.engine

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.DisplayMetrics
import android.util.Xml
import com.dorlarex.reader.data.PdfView
import com.dorlarex.reader.data.Typography
import com.dorlarex.reader.engine.model.Block
import com.dorlarex.reader.engine.model.Target
import org.xmlpull.v1.XmlPullParser
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipFile

/**
 * An EPUB: a zip whose META-INF/container.xml names the package (OPF) file, whose manifest and
 * spine give the documents in reading order, and whose nav document or NCX gives the contents.
 */
internal class Epub(file: File) : Book() {
    private val zip = ZipFile(file)
    override val title: String
    override val author: String
    /** The table of contents in reading order: each title with the chapter (and anchor) it leads to. */
    val toc: List<Pair<String, Target.Internal>>

    /** The zip entries of the spine's documents, in reading order. */
    val spine: List<String>
    private val coverPath: String?

    init {
        try {
            val opfPath = read("META-INF/container.xml").all("rootfile").firstOrNull()?.attr("full-path")
                ?.takeIf { it.isNotEmpty() } ?: throw IOException("container.xml names no package file")
            val opf = read(opfPath)
            val dir = dirOf(opfPath)
            // id -> manifest item; a path is the zip entry the href leads to.
            val items = opf.all("item").associateBy { it.attr("id") }
            fun path(item: Node?) = item?.let { resolve(dir, it.attr("href")) }
            title = opf.all("title").firstOrNull()?.text?.trim().orEmpty()
            author = opf.all("creator").map { it.text.trim() }.filter { it.isNotEmpty() }.joinToString(", ")
            spine = opf.all("itemref").mapNotNull { path(items[it.attr("idref")]) }.toList()
            if (spine.isEmpty()) throw IOException("the package lists no documents")
            // EPUB 3 marks the cover in the manifest; EPUB 2 names its id in a meta.
            coverPath = path(items.values.firstOrNull { "cover-image" in it.attr("properties").split(' ') }
                ?: opf.all("meta").firstOrNull { it.attr("name") == "cover" }?.let { items[it.attr("content")] })
            val nav = items.values.firstOrNull { "nav" in it.attr("properties").split(' ') }
            val ncx = items[opf.all("spine").firstOrNull()?.attr("toc")]
                ?: items.values.firstOrNull { it.attr("media-type") == "application/x-dtbncx+xml" }
            // A book whose contents can't be read is still read, without them.
            toc = try {
                when {
                    nav != null -> navToc(path(nav)!!)
                    ncx != null -> ncxToc(path(ncx)!!)
                    else -> emptyList()
                }
            } catch (e: Exception) {
                emptyList()
            }
        } catch (e: Exception) {
            zip.close()
            throw e
        }
    }

    /** The EPUB 3 nav document's toc list: every link, nested ones included, in order. */
    private fun navToc(path: String): List<Pair<String, Target.Internal>> {
        val doc = read(path)
        val nav = doc.all("nav").firstOrNull { it.attr("type") == "toc" } ?: doc.all("nav").firstOrNull() ?: return emptyList()
        return nav.all("a").mapNotNull { a -> target(path, a.attr("href"))?.let { clean(a.text) to it } }.toList()
    }

    /** The EPUB 2 NCX's navPoints, nested ones included, in order. */
    private fun ncxToc(path: String): List<Pair<String, Target.Internal>> =
        read(path).all("navPoint").mapNotNull { p ->
            val label = p.children.firstOrNull { it.name == "navLabel" }?.text ?: return@mapNotNull null
            val src = p.children.firstOrNull { it.name == "content" }?.attr("src") ?: return@mapNotNull null
            target(path, src)?.let { clean(label) to it }
        }.toList()

    /** An href in the document at [from] as a place in the book, or null when it leads outside the spine. */
    fun target(from: String, href: String): Target.Internal? {
        // A bare "#id" leads into the document itself.
        val chapter = spine.indexOf(if (href.startsWith("#")) from else resolve(dirOf(from), href))
        return if (chapter < 0) null else Target.Internal(chapter, href.substringAfter('#', "").ifEmpty { null })
    }

    /** Spine document [chapter] read into blocks. */
    fun blocks(chapter: Int): List<Block> {
        val from = spine[chapter]
        return stream(from)?.use { input ->
            Xhtml({ href ->
                if (href.contains("://") || href.startsWith("mailto:")) Target.External(href) else target(from, href)
            }, { src -> resolve(dirOf(from), src) }).read(input)
        } ?: emptyList()
    }

    /** The picture at [path], downsampled while it stays at least [width] wide; null if it won't decode. */
    fun picture(path: String, width: Int): Bitmap? {
        val (w, _) = pictureSize(path) ?: return null
        var sample = 1
        while (w / (sample * 2) >= width) sample *= 2
        return stream(path)?.use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample }) }
    }

    /** The pixel size of the picture at [path], or null. */
    fun pictureSize(path: String): Pair<Int, Int>? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        stream(path)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        return if (bounds.outWidth > 0 && bounds.outHeight > 0) bounds.outWidth to bounds.outHeight else null
    }

    override fun cover(width: Int): Bitmap? = coverPath?.let { picture(it, width) }

    override fun paginate(width: Int, height: Int, type: Typography, view: PdfView, metrics: DisplayMetrics): Pagination =
        Flow(this, width, height, type, metrics)

    override fun close() = zip.close()

    private fun stream(path: String): InputStream? = zip.getEntry(path)?.let { zip.getInputStream(it) }

    private fun read(path: String): Node =
        (stream(path) ?: throw IOException("the book has no $path")).use { Node.parse(it) }

    /** A parsed XML element: its local name, attributes by local name, child elements, and all the text inside it. */
    class Node(val name: String, private val attrs: Map<String, String>) {
        val children = ArrayList<Node>()
        private val inside = StringBuilder()
        val text: String get() = inside.toString()

        fun attr(name: String) = attrs[name].orEmpty()

        /** Every element named [name] below this one, in document order. */
        fun all(name: String): Sequence<Node> =
            children.asSequence().flatMap { (if (it.name == name) sequenceOf(it) else emptySequence()) + it.all(name) }

        companion object {
            fun parse(input: InputStream): Node {
                val p = parser(input)
                val root = Node("", emptyMap())
                val open = arrayListOf(root)
                while (p.next() != XmlPullParser.END_DOCUMENT) when (p.eventType) {
                    XmlPullParser.START_TAG -> Node(p.name, (0 until p.attributeCount).associate { p.getAttributeName(it) to p.getAttributeValue(it) })
                        .also { open.last().children.add(it); open.add(it) }
                    XmlPullParser.END_TAG -> open.removeAt(open.size - 1)
                    XmlPullParser.TEXT -> open.forEach { it.inside.append(p.text) }
                }
                return root
            }
        }
    }

    companion object {
        /** The few HTML entities books use that XML does not define. */
        private val ENTITIES = mapOf(
            "nbsp" to "\u00a0", "shy" to "\u00ad", "mdash" to "—", "ndash" to "–", "hellip" to "…",
            "lsquo" to "‘", "rsquo" to "’", "ldquo" to "“", "rdquo" to "”", "laquo" to "«", "raquo" to "»",
            "copy" to "©",
        )

        /** A namespace-aware parser that forgives what books get wrong. */
        fun parser(input: InputStream): XmlPullParser = Xml.newPullParser().apply {
            // A DOCTYPE is passed over, so the entities below can be defined.
            setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL, false)
            setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
            runCatching { setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true) }
            setInput(input, null)
            ENTITIES.forEach { (k, v) -> defineEntityReplacementText(k, v) }
        }

        /** [href] (URL-encoded, maybe with ".." and a fragment) from the folder [dir] as a zip entry name. */
        fun resolve(dir: String, href: String): String {
            val parts = ArrayList<String>()
            for (p in (dir + Uri.decode(href.substringBefore('#'))).split('/')) when (p) {
                "", "." -> {}
                ".." -> parts.removeLastOrNull()
                else -> parts.add(p)
            }
            return parts.joinToString("/")
        }

        /** The folder of a zip entry, with its slash: "" for one at the top. */
        fun dirOf(path: String) = path.substringBeforeLast('/', "").let { if (it.isEmpty()) it else "$it/" }

        private fun clean(s: String) = s.replace(Regex("\\s+"), " ").trim()
    }
}
