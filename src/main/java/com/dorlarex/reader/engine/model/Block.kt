package com.dorlarex.reader.engine.model

/**
 * Paragraph and block structure, styled but device-independent.
 */
sealed class Block {
    /** Block-level anchor for an internal link target, when the source names one. */
    abstract val id: String?

    class Rule(override val id: String? = null) : Block()

    /** A forced break between sections. */
    class PageBreak(override val id: String? = null) : Block()

    /**
     * Each read of `text` builds a new string from all runs, so code that reads it repeatedly
     * should keep the result. An empty run list gives an empty string.
     */
    class Paragraph(
        val runs: List<Run>,
        val style: BlockStyle = BlockStyle.BODY,
        override val id: String? = null,
    ) : Block() {
        /** The plain text, runs concatenated. */
        val text: String get() = runs.joinToString("") { it.text }
    }

    /**
     * An illustration, placed like a paragraph between blocks. `href` is the image's path
     * in the book; `alt` is its text description. `width`/`height` are the intrinsic
     * pixels (0 = unknown).
     */
    class Image(
        val href: String,
        val alt: String = "",
        val width: Int = 0,
        val height: Int = 0,
        override val id: String? = null,
        val style: BlockStyle = BlockStyle.BODY,
    ) : Block()
}
