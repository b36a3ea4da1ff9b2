package com.dorlarex.reader.plugin.libby

// One way a title can be read.
data class Format(val id: String, val name: String, val lockedIn: Boolean = false, val fileSize: Long = 0) {
    /**
     * Exact match only, so WEB_READER is never downloadable.
     */
    val downloadable: Boolean get() = id in DOWNLOADABLE
    companion object {
        const val WEB_READER = "ebook-overdrive"

        /** The ones that can be downloaded as a file. */
        val DOWNLOADABLE = listOf("ebook-epub-open", "ebook-pdf-open")
    }
}
