package com.dorlarex.reader.plugin.libby

/** One thing on screen, with the [Hit]s it was found in. */
data class Entry(val id: String, val at: Map<String, Hit>) {
    /**
     * Throws if at is empty. Which Hit counts as first follows the map's order.
     */
    val info: TitleInfo get() = at.values.first().info
}
