package com.dorlarex.reader.engine

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextPaint
import android.text.style.AlignmentSpan
import android.text.style.LeadingMarginSpan
import android.text.style.LineHeightSpan
import android.text.style.RelativeSizeSpan
import android.text.style.ReplacementSpan
import android.text.style.StyleSpan
import android.util.DisplayMetrics
import android.util.TypedValue
import com.dorlarex.reader.data.Typography
import com.dorlarex.reader.engine.model.Block
import com.dorlarex.reader.engine.model.BlockStyle
import com.dorlarex.reader.engine.model.Target
import java.io.File

/**
 * An EPUB set in one typography and cut into pages. Each spine document is one StaticLayout,
 * starting on a page of its own; a page is a run of whole lines of it that fits the height.
 */
internal class Flow(
    private val book: Epub,
    override val width: Int,
    override val height: Int,
    type: Typography,
    metrics: DisplayMetrics,
) : Pagination {
    /** Lines [first] until [end] of document [chapter]; [start] is the book position of the first. */
    private class Page(val chapter: Int, val first: Int, val end: Int, val start: Int)

    private val margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, type.margin.toFloat(), metrics).toInt()
    private val inner = (width - 2 * margin).coerceAtLeast(1)
    private val tall = (height - 2 * margin).coerceAtLeast(1)
    private val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, type.textSize, metrics)
        typeface = File(Typography.bundledDir, type.face).takeIf { type.face.isNotEmpty() && it.isFile }
            ?.let { Typeface.createFromFile(it) } ?: Typeface.SERIF
    }
    private val em = paint.textSize.toInt()
    private val spacing = type.lineSpacing

    private val layouts = ArrayList<StaticLayout>()
    /** Book position of each document's first character, and its ids' offsets within it. */
    private val bases = ArrayList<Int>()
    private val ids = ArrayList<Map<String, Int>>()
    /** The first page of each document (the next one's when it has none). */
    private val firsts = ArrayList<Int>()
    private val pages = ArrayList<Page>()

    override val textChars: Int
    override val count get() = pages.size
    override val chapters: List<Pair<String, Int>>

    init {
        var base = 0
        for (i in book.spine.indices) {
            val marks = HashMap<String, Int>()
            val text = build(book.blocks(i), marks)
            val layout = StaticLayout.Builder.obtain(text, 0, text.length, paint, inner)
                .setLineSpacing(0f, spacing).setIncludePad(false)
                .setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD).build()
            layouts.add(layout); bases.add(base); ids.add(marks); firsts.add(pages.size)
            if (text.isNotEmpty()) cut(i, layout, base)
            base += text.length
        }
        // A book with no text at all still has one (blank) page to show.
        if (pages.isEmpty()) pages.add(Page(0, 0, layouts[0].lineCount, 0))
        textChars = base
        chapters = book.toc.map { (title, target) -> title to pageFor(target) }
    }

    /** Adds the pages of one document: as many whole lines as fit, at least one. */
    private fun cut(chapter: Int, layout: StaticLayout, base: Int) {
        var line = 0
        while (line < layout.lineCount) {
            val top = layout.getLineTop(line)
            var end = line + 1
            while (end < layout.lineCount && layout.getLineBottom(end) - top <= tall) end++
            pages.add(Page(chapter, line, end, base + layout.getLineStart(line)))
            line = end
        }
    }

    /** The blocks of a document as styled text, a paragraph a line; [marks] gets each block id's offset. */
    private fun build(blocks: List<Block>, marks: MutableMap<String, Int>): SpannableStringBuilder {
        val sb = SpannableStringBuilder()
        for (b in blocks) {
            if (b is Block.PageBreak) continue  // each document already starts a page
            if (sb.isNotEmpty()) sb.append('\n')
            val at = sb.length
            b.id?.let { marks[it] = at }
            when (b) {
                is Block.Paragraph -> {
                    for (r in b.runs) {
                        val from = sb.length
                        sb.append(r.text)
                        val face = (if (r.bold) Typeface.BOLD else 0) or (if (r.italic) Typeface.ITALIC else 0)
                        if (face != 0) sb.setSpan(StyleSpan(face), from, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        r.link?.let { sb.setSpan(Link(it), from, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
                    }
                    style(sb, at, b.style)
                }
                is Block.Image -> {
                    sb.append('\uFFFC')
                    val (w, h) = book.pictureSize(b.href) ?: (1 to 1)
                    // Shrunk to the column, and below the page height once line spacing is added.
                    val scale = minOf(1f, inner.toFloat() / w, tall / spacing * 0.95f / h)
                    sb.setSpan(Picture(b.href, (w * scale).toInt().coerceAtLeast(1), (h * scale).toInt().coerceAtLeast(1)),
                        at, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    sb.setSpan(AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), at, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                is Block.Rule -> {
                    sb.append('\uFFFC')
                    sb.setSpan(Rule(), at, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                is Block.PageBreak -> {}
            }
        }
        return sb
    }

    /** Headings larger, bold and set apart, the first two centred; quotes indented; body text with its first line indented. */
    private fun style(sb: SpannableStringBuilder, at: Int, style: BlockStyle) {
        fun span(s: Any) = sb.setSpan(s, at, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        when (style) {
            BlockStyle.BODY -> span(LeadingMarginSpan.Standard(em, 0))
            BlockStyle.QUOTE -> span(LeadingMarginSpan.Standard(2 * em))
            else -> {
                span(RelativeSizeSpan(if (style == BlockStyle.TITLE) 1.5f else if (style == BlockStyle.HEADING) 1.3f else 1.1f))
                span(StyleSpan(Typeface.BOLD))
                span(Gap(em))
                if (style != BlockStyle.SUBHEADING) span(AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER))
            }
        }
    }

    override fun start(page: Int) = pages[page].start

    // The last page starting at or before the position.
    override fun pageAt(position: Int): Int =
        pages.binarySearchBy(position) { it.start }.let { if (it >= 0) it else (-it - 2).coerceAtLeast(0) }

    override fun pageFor(target: Target.Internal): Int {
        val c = target.chapter.coerceIn(0, layouts.size - 1)
        val at = target.fragment?.let { ids[c][it] }
        return if (at != null) pageAt(bases[c] + at) else firsts[c].coerceAtMost(pages.size - 1)
    }

    override fun text(page: Int): String {
        val p = pages[page]
        val l = layouts[p.chapter]
        return l.text.subSequence(l.getLineStart(p.first), l.getLineStart(p.end)).toString()
    }

    override fun draw(page: Int, into: Bitmap) {
        val p = pages[page]
        val l = layouts[p.chapter]
        val top = l.getLineTop(p.first)
        val c = Canvas(into)
        c.drawColor(Color.WHITE)
        c.translate(margin.toFloat(), (margin - top).toFloat())
        c.clipRect(0, top, inner, l.getLineBottom(p.end - 1))
        l.draw(c)
    }

    override fun positionAt(page: Int, x: Float, y: Float): Int {
        val p = pages[page]
        val l = layouts[p.chapter]
        val line = l.getLineForVertical((y - margin).toInt() + l.getLineTop(p.first)).coerceIn(p.first, p.end - 1)
        return bases[p.chapter] + l.getOffsetForHorizontal(line, x - margin)
    }

    override fun rects(page: Int, from: Int, to: Int): List<RectF> {
        val p = pages[page]
        val l = layouts[p.chapter]
        val base = bases[p.chapter]
        val top = l.getLineTop(p.first) - margin
        val out = ArrayList<RectF>()
        for (line in p.first until p.end) {
            val ls = l.getLineStart(line)
            val le = l.getLineEnd(line)
            val a = maxOf(from - base, ls)
            val b = minOf(to - base, le)
            if (a >= b) continue
            val right = if (b == le) l.getLineRight(line) else l.getPrimaryHorizontal(b)
            out.add(RectF(l.getPrimaryHorizontal(a) + margin, (l.getLineTop(line) - top).toFloat(),
                right + margin, (l.getLineBaseline(line) + l.getLineDescent(line) - top).toFloat()))
        }
        return out
    }

    override fun linkAt(page: Int, x: Float, y: Float): Target? {
        val p = pages[page]
        val at = positionAt(page, x, y) - bases[p.chapter]
        return (layouts[p.chapter].text as Spanned).getSpans(at, at, Link::class.java).firstOrNull()?.target
    }

    /** Marks the text of a link with where it leads. */
    private class Link(val target: Target)

    /** Adds space above a heading's first line and below its last. */
    private class Gap(val px: Int) : LineHeightSpan {
        override fun chooseHeight(text: CharSequence, start: Int, end: Int, v: Int, lineHeight: Int, fm: Paint.FontMetricsInt) {
            val s = text as Spanned
            if (start == s.getSpanStart(this)) { fm.top -= px; fm.ascent -= px }
            if (end >= s.getSpanEnd(this)) { fm.bottom += px / 2; fm.descent += px / 2 }
        }
    }

    /** A picture of the book on a line of its own, read from the book when the page is drawn. */
    private inner class Picture(val href: String, val w: Int, val h: Int) : ReplacementSpan() {
        override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
            fm?.apply { ascent = -h; top = -h; descent = 0; bottom = 0 }
            return w
        }

        override fun draw(c: Canvas, text: CharSequence?, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
            book.picture(href, w)?.let { c.drawBitmap(it, null, RectF(x, (y - h).toFloat(), x + w, y.toFloat()), null) }
        }
    }

    /** A short centred line across the column, for a scene break. */
    private inner class Rule : ReplacementSpan() {
        override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?) = inner

        override fun draw(c: Canvas, text: CharSequence?, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
            val mid = (top + bottom) / 2f
            c.drawLine(x + inner / 3f, mid, x + inner * 2 / 3f, mid, paint)
        }
    }
}
