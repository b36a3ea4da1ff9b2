package com.dorlarex.reader.engine.model

/** How a block is set: running text, the three heading depths a book uses, or a quotation. */
enum class BlockStyle { BODY, TITLE, HEADING, SUBHEADING, QUOTE }
