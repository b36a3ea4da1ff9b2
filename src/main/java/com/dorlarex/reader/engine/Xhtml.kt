package com.dorlarex.reader.engine

import com.dorlarex.reader.engine.model.Block
import com.dorlarex.reader.engine.model.BlockStyle
import com.dorlarex.reader.engine.model.Run
import com.dorlarex.reader.engine.model.Target
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import java.io.InputStream

/**
 * Reads one XHTML document of a book into blocks: paragraphs of runs in bold, italic or a link,
 * pictures and rules. Stylesheets are not read; the tags say what a block is. [link] turns an
 * href into a target, [picture] an image's src into its path in the book.
 */
internal class Xhtml(private val link: (String) -> Target?, private val picture: (String) -> String) {
    private val out = ArrayList<Block>()
    private val runs = ArrayList<Run>()
    private val cur = StringBuilder()
    private var space = true
    private var bold = 0
    private var italic = 0
    private var quote = 0
    private var pre = 0
    private var skip = 0
    private var heading: BlockStyle? = null
    private val links = ArrayList<Target?>()
    private var id: String? = null

    fun read(input: InputStream): List<Block> {
        val p = Epub.parser(input)
        // A document broken halfway keeps what was read before the break.
        try {
            while (p.next() != XmlPullParser.END_DOCUMENT) when (p.eventType) {
                XmlPullParser.START_TAG -> open(p)
                XmlPullParser.END_TAG -> close(p.name.lowercase())
                XmlPullParser.TEXT -> if (skip == 0) text(p.text)
            }
        } catch (_: XmlPullParserException) {
        }
        flush()
        return out
    }

    private fun open(p: XmlPullParser) {
        val tag = p.name.lowercase()
        if (tag in SKIP) skip++
        if (skip > 0) return
        if (tag in BLOCKS || tag == "hr") flush()
        // The first id since the last block names the next one.
        attr(p, "id")?.let { if (id == null) id = it }
        when (tag) {
            "h1" -> heading = BlockStyle.TITLE
            "h2" -> heading = BlockStyle.HEADING
            "h3", "h4", "h5", "h6" -> heading = BlockStyle.SUBHEADING
            "blockquote" -> quote++
            "pre" -> pre++
            "b", "strong", "th" -> { cut(); bold++ }
            "i", "em", "cite", "dfn", "var" -> { cut(); italic++ }
            "a" -> { cut(); links.add(attr(p, "href")?.let(link)) }
            "br" -> { cur.append('\n'); space = true }
            "hr" -> out.add(Block.Rule(id).also { id = null })
            // An <image> is the picture inside an <svg> cover page.
            "img", "image" -> (attr(p, "src") ?: attr(p, "href"))?.let { src ->
                flush()
                out.add(Block.Image(picture(src), attr(p, "alt").orEmpty(),
                    attr(p, "width")?.toIntOrNull() ?: 0, attr(p, "height")?.toIntOrNull() ?: 0, id))
                id = null
            }
        }
    }

    private fun close(tag: String) {
        if (skip > 0) {
            if (tag in SKIP) skip--
            return
        }
        if (tag in BLOCKS) flush()
        when (tag) {
            "h1", "h2", "h3", "h4", "h5", "h6" -> heading = null
            "blockquote" -> quote--
            "pre" -> pre--
            "b", "strong", "th" -> { cut(); bold-- }
            "i", "em", "cite", "dfn", "var" -> { cut(); italic-- }
            "a" -> { cut(); links.removeLastOrNull() }
        }
    }

    /** Text as a browser sets it: each stretch of white space one space, except inside pre. */
    private fun text(s: String) {
        for (c in s) {
            if (pre == 0 && c.isWhitespace() && c != '\u00a0') {
                if (!space) cur.append(' ')
                space = true
            } else {
                cur.append(c)
                space = false
            }
        }
    }

    /** Ends the run being gathered, before the emphasis or link changes. */
    private fun cut() {
        if (cur.isNotEmpty()) runs.add(Run(cur.toString(), bold > 0, italic > 0, links.lastOrNull()))
        cur.clear()
    }

    /** Ends the paragraph being gathered; one of only white space is dropped, its id kept for the next block. */
    private fun flush() {
        cut()
        space = true
        if (runs.all { it.text.isBlank() }) { runs.clear(); return }
        val last = runs.last()
        runs[runs.size - 1] = Run(last.text.trimEnd(), last.bold, last.italic, last.link)
        val style = heading ?: if (quote > 0) BlockStyle.QUOTE else BlockStyle.BODY
        out.add(Block.Paragraph(runs.toList(), style, id))
        runs.clear()
        id = null
    }

    private fun attr(p: XmlPullParser, name: String): String? =
        (0 until p.attributeCount).firstOrNull { p.getAttributeName(it) == name }?.let { p.getAttributeValue(it) }

    companion object {
        private val SKIP = setOf("head", "script", "style")
        private val BLOCKS = setOf(
            "p", "div", "h1", "h2", "h3", "h4", "h5", "h6", "blockquote", "li", "ul", "ol", "dl", "dt", "dd",
            "pre", "section", "article", "header", "footer", "aside", "nav", "figure", "figcaption",
            "table", "tr", "td", "th", "body",
        )
    }
}
