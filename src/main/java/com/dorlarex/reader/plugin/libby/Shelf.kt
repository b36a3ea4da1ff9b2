package com.dorlarex.reader.plugin.libby

/**
 * The signed-in cards with their loans and holds.
 *
 * [loansSynced] / [holdsSynced] record per card (card id → `done`) whether fetching *that list* has completed; a card
 * that is absent is still loading. When a map is null that list is not tracked and every card counts as complete.
 */
data class Shelf(
    /** Every card that is signed in. */
    val cards: List<Card>,
    val loans: List<Loan>,
    val holds: List<Hold>,
    /** Per-card loans-synced flags (card id → `done`); null when not tracked, and a missing card is still loading its loans. */
    val loansSynced: Map<String, String>? = null,
    /** Per-card holds-synced flags (card id → `done`); null when not tracked, and a missing card is still loading its holds. */
    val holdsSynced: Map<String, String>? = null,
) {
    /** The signed-in card [id], if it is among [cards]. */
    fun card(id: String): Card? = cards.firstOrNull { it.id == id }

    /** [titleId]'s loan, if any. */
    fun loan(titleId: String): Loan? = loans.firstOrNull { it.info.id == titleId }

    /** [titleId]'s hold, if any. */
    fun hold(titleId: String): Hold? = holds.firstOrNull { it.info.id == titleId }

    /** Whether [cardId]'s loans sync has completed (always true when loans syncing is not tracked). */
    fun loansComplete(cardId: String): Boolean = loansSynced == null || loansSynced[cardId] == "done"

    /** Whether [cardId]'s holds sync has completed (always true when holds syncing is not tracked). */
    fun holdsComplete(cardId: String): Boolean = holdsSynced == null || holdsSynced[cardId] == "done"

    /**
     * Both sync maps stay null here, so loansComplete and holdsComplete return true for any card
     * id, even one that isn't in cards. Code that shows a loading state must not treat EMPTY as
     * still syncing. A shelf that should report loading needs non-null maps without that card's
     * entry.
     */
    companion object {
        /** No cards, nothing borrowed, and neither sync tracked. */
        val EMPTY = Shelf(cards = emptyList(), loans = emptyList(), holds = emptyList())
    }
}
