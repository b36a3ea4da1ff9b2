/*
 * Chooses whether to open a book online or from its offline copy, and words the message shown when
 * there is no connection. Being online always wins, and the offline copy is used only when it was
 * wanted, finished storing and has a URL.
 */
package com.dorlarex.reader.plugin.libby

internal object OfflineOpen {

    sealed class Way
    object Online : Way()
    object Offline : Way()

    fun decide(online: Boolean, kept: LibbyStore.Offline?): Way =
        when {
            online -> Online
            kept != null && kept.wanted && kept.stored && kept.url.isNotBlank() -> Offline
            else -> Online
        }

    fun notConnected(kept: LibbyStore.Offline?): String =
        if (kept != null && kept.wanted) {
            // A download that was wanted but never finished gets its own advice.
            if (!kept.stored) {
                "No connection to Libby, and this book's download for offline did not finish. " +
                    "Open it with Wi-Fi to finish."
            } else {
                "No connection to Libby. Check Wi-Fi and try again."
            }
        } else {
            "No connection to Libby. Check Wi-Fi and try again, or open the book with Wi-Fi " +
                "and turn on Download for offline in More."
        }
}
