/*
 * Turns dictionary entries into a vertical LinearLayout of styled TextViews. Each entry's
 * definition and word go through Format.parse, and the resulting blocks are split into one group
 * per headword. Each group becomes one TextView, with a hairline View between consecutive groups.
 * Within a group, entryText fills one SpannableStringBuilder block by block. para gives each block
 * its own newline-ended paragraph with indents, gap adds sized blank lines, and body and cite
 * style the inline text.
 */
package com.dorlarex.reader.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.LeadingMarginSpan
import android.text.style.RelativeSizeSpan
import android.text.style.ReplacementSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.dorlarex.reader.dict.Dictionary
import com.dorlarex.reader.dict.Format

import java.util.Locale

/**
 * A dictionary entry, set like a printed reference: headword bold and enlarged on its
 * own line, sub-entries indented beneath their parent, and a faint rule between
 * separate entries.
 */
object DefinitionView {
    /**
     * Empty entries give an empty box that keeps its padding. A rule goes only between groups,
     * never before the first one, so it also separates several headwords inside one entry.
     */
    fun build(ctx: Context, entries: List<Dictionary.Entry>): LinearLayout {
        val box = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            val p = Design.dp(ctx, 20f)
            setPadding(p, Design.dp(ctx, 4f), p, Design.dp(ctx, 18f))
        }
        var first = true
        for (e in entries) for (blocks in split(Format.parse(e.definition, e.word))) {
            if (!first) box.addView(rule(ctx))
            first = false
            box.addView(entryText(ctx, blocks))
        }
        return box
    }

    /** Group blocks into one list per headword, so multiple entries are rule-separated. */
    private fun split(blocks: List<Format.Block>): List<List<Format.Block>> {
        val out = ArrayList<List<Format.Block>>()
        var cur = ArrayList<Format.Block>()
        for (b in blocks) {
            // Blocks before the first Head form a group of their own. For example, [Sense, Head,
            // Sense] yields [[Sense], [Head, Sense]].
            if (b is Format.Block.Head && cur.isNotEmpty()) { out.add(cur); cur = ArrayList() }
            cur.add(b)
        }
        if (cur.isNotEmpty()) out.add(cur)
        return out
    }

    /**
     * The rule is one pixel tall, not one dp, with 16dp of space above it and 12dp below.
     */
    private fun rule(ctx: Context) = View(ctx).apply {
        setBackgroundColor(Design.HAIRLINE)
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1).also {
            it.topMargin = Design.dp(ctx, 16f); it.bottomMargin = Design.dp(ctx, 12f)
        }
    }

    /** One entry: headword block, then its sub-entry blocks with rising indentation. */
    private fun entryText(ctx: Context, blocks: List<Format.Block>): TextView {
        val s = SpannableStringBuilder()
        val step = Design.dp(ctx, 26f)    // one indent level
        val cont = Design.dp(ctx, 30f)    // extra indent for deeper senses
        val cite = Design.dp(ctx, 10f)
        var prev: Format.Block? = null
        for (b in blocks) {
            when (b) {
                // The headword: bold, large, flush at the left margin.
                is Format.Block.Head -> {
                    para(s, 0, 0) {
                        val st = s.length
                        s.append(b.words); span(s, StyleSpan(Typeface.BOLD), st, s.length)
                        span(s, RelativeSizeSpan(1.3f), st, s.length)
                        if (b.grammar.isNotEmpty()) {
                            s.append("  "); val g = s.length
                            s.append(b.grammar); span(s, StyleSpan(Typeface.ITALIC), g, s.length)
                        }
                    }
                    gap(s, 6f)
                }
                is Format.Block.Sense -> {
                    // There is no gap at a group's start or right after a headword, since the
                    // headword already adds 6dp. Otherwise level-1 senses get 5dp and deeper
                    // senses 3dp.
                    if (prev != null && prev !is Format.Block.Head) gap(s, if (b.level == 1) 5f else 3f)
                    // Worked values: a labelled level-1 sense gets first 0 and rest 26dp, so
                    // wrapped lines align after the 26dp label. An unlabelled level-1 sense gets 0
                    // and 0. A deeper sense gets first 26dp and rest 56dp, and its 30dp label ends
                    // exactly at 56dp.
                    val first = if (b.level == 1) 0 else step
                    val rest = if (b.level == 1) (if (b.label.isEmpty()) 0 else step) else step + cont
                    para(s, first, rest) {
                        if (b.label.isNotEmpty()) {
                            val st = s.length; s.append(b.label)
                            // The label width equals the hanging indent, so the body text starts
                            // where wrapped lines start.
                            span(s, Label(if (b.level == 1) step else cont), st, s.length)
                            if (b.level == 1) span(s, StyleSpan(Typeface.BOLD), st, s.length)
                        }
                        body(s, b.text)
                    }
                }
                is Format.Block.Quote -> {
                    gap(s, 3f)
                    // A level-1 quote is indented 26+10 = 36dp on every line, and deeper quotes
                    // 66dp.
                    val ind = (if (b.level == 1) step else step + cont) + cite
                    para(s, ind, ind) {
                        val st = s.length; s.append(b.text)
                        span(s, StyleSpan(Typeface.ITALIC), st, s.length)
                        if (b.source.isNotEmpty()) cite(s, b.source)
                    }
                }
                is Format.Block.Note -> {
                    gap(s, 6f)
                    para(s, step, step) {
                        val st = s.length; s.append(b.label).append(": ")
                        span(s, StyleSpan(Typeface.BOLD), st, s.length); body(s, b.text)
                    }
                }
                // A run-on phrase: bold name, then its body; set tighter after another phrase.
                is Format.Block.Phrase -> {
                    gap(s, if (prev is Format.Block.Phrase) 4f else 8f)
                    para(s, 0, step) {
                        val st = s.length
                        s.append(b.name); span(s, StyleSpan(Typeface.BOLD), st, s.length)
                        s.append("  "); body(s, b.text)
                    }
                }
            }
            prev = b
        }
        // Trailing newlines, including the last gap's sized blank line, are removed so the view
        // does not end in empty space.
        while (s.isNotEmpty() && s[s.length - 1] == '\n') s.delete(s.length - 1, s.length)
        return Design.text(ctx, "", 15.5f).apply {
            text = s
            setLineSpacing(0f, 1.28f)
            gravity = Gravity.START
        }
    }

    private fun span(s: SpannableStringBuilder, o: Any, a: Int, b: Int) {
        // With EXCLUSIVE_EXCLUSIVE, text appended later is not covered by the span. That is why
        // every caller appends its text first and then spans the range it just wrote.
        s.setSpan(o, a, b, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    /** A vertical space between blocks, as a blank line of [dp] dp height. */
    private fun gap(s: SpannableStringBuilder, dp: Float) {
        val g = s.length; s.append("\n")
        // The newline after a paragraph's own newline forms an empty line. Sizing it to that many dp
        // sets the gap height; dp is truncated, so 5.5f would give 5.
        span(s, AbsoluteSizeSpan(dp.toInt(), true), g, g + 1)
    }

    private fun para(s: SpannableStringBuilder, first: Int, cont: Int, body: () -> Unit) {
        // This makes sure the paragraph starts on a fresh line. A LeadingMarginSpan must cover
        // whole paragraphs to indent them.
        if (s.isNotEmpty() && s[s.length - 1] != '\n') s.append("\n")
        val a = s.length; body(); s.append("\n")
        // The span runs through the closing newline so the whole paragraph is covered. With both
        // margins at zero, no span is added.
        if (first > 0 || cont > 0) span(s, LeadingMarginSpan.Standard(first, cont), a, s.length)
    }

    private fun cite(s: SpannableStringBuilder, raw: String) {
        s.append("  "); val st = s.length
        // For example, " Smith, 1901. " becomes "SMITH, 1901" at 0.78 size, after two spaces.
        // Locale.ROOT keeps the case mapping independent of the device language.
        s.append(raw.trim().trimEnd('.').uppercase(Locale.ROOT))
        span(s, RelativeSizeSpan(0.78f), st, s.length)
    }

    private fun body(s: SpannableStringBuilder, text: String) {
        // This finds a trailing source such as " -- Johnson": whitespace, "--", then a capital
        // letter and up to 48 more characters without braces, at the very end. The source is cut
        // from the body and set as a citation instead.
        val src = Regex("""\s+--\s*([A-Z][^{}]{0,48})$""").find(text)
        val plain = if (src != null) text.substring(0, src.range.first) else text
        var i = 0
        // Each {x} is written as italic x without its braces. An unclosed "{" is copied literally.
        // For example, "to walk {slowly}" gives "to walk " plus italic "slowly".
        Regex("""\{([^}]*)}""").findAll(plain).forEach {
            s.append(plain, i, it.range.first)
            val st = s.length; s.append(it.groupValues[1]); span(s, StyleSpan(Typeface.ITALIC), st, s.length)
            i = it.range.last + 1
        }
        s.append(plain, i, plain.length)
        if (src != null) cite(s, src.groupValues[1])
    }

    /** A sense number/letter taking a fixed width, so the text after it starts at the indent. */
    private class Label(private val w: Int) : ReplacementSpan() {
        /**
         * The reported width is always w, whatever the label text. The font metrics are left
         * untouched, so line height comes from the paint. Drawing happens at x on the baseline y.
         */
        override fun getSize(p: Paint, t: CharSequence, a: Int, b: Int, fm: Paint.FontMetricsInt?) = w
        override fun draw(c: Canvas, t: CharSequence, a: Int, b: Int, x: Float, top: Int, y: Int, bot: Int, p: Paint) {
            c.drawText(t, a, b, x, y.toFloat(), p)
        }
    }
}
