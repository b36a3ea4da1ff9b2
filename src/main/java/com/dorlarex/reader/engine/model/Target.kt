package com.dorlarex.reader.engine.model

/**
 * A navigable link destination: a chapter and optional fragment within the loaded book,
 * or an external URL.
 */
sealed class Target {
    /**
     * `chapter` indexes a chapter of the loaded book; `fragment` is null when the link names no
     * anchor.
     */
    class Internal(val chapter: Int, val fragment: String?) : Target()
    class External(val url: String) : Target()
}
