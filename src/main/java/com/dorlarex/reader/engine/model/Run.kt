package com.dorlarex.reader.engine.model

/** A stretch of a paragraph's text in one emphasis, optionally a link. */
class Run(
    val text: String,
    val bold: Boolean = false,
    val italic: Boolean = false,
    val link: Target? = null,
)
