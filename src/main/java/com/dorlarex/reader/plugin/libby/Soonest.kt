package com.dorlarex.reader.plugin.libby

/**
 * Picks the card to use for a title found at several libraries:
 * an available copy, then Lucky Day, then the best hold line with room,
 * then falling back to any borrowable, holdable or owned copy.
 */
internal object Soonest {
    fun pick(e: Entry, cards: List<Card>, room: (Card, Boolean) -> Boolean): Pick? {
        val owned = cards.mapNotNull { card -> e.at[card.id]?.let { Pick(card, it) } }
        // Null only when no card has the title.
        if (owned.isEmpty()) return null
        // Known positive waits sort before zero or unknown ones, then shortest wait, then holds
        // per copy; zero copies count as one, so 6 holds and 0 copies give 6.0.
        val lineUp = compareBy<Pick>({ if (it.hit.waitDays > 0) 0 else 1 }, { it.hit.waitDays },
            { it.hit.holdsCount.toDouble() / it.hit.ownedCopies.coerceAtLeast(1) })
        return owned.firstOrNull { it.hit.isAvailable && room(it.card, true) }
            ?: owned.firstOrNull { it.hit.luckyDay && room(it.card, true) }
            ?: owned.filter { pickLine(it) && room(it.card, false) }.minWithOrNull(lineUp)
            ?: owned.firstOrNull { it.hit.borrowable }
            ?: owned.filter { pickLine(it) }.minWithOrNull(lineUp)
            ?: owned.firstOrNull { !it.hit.notOwned }
            ?: owned.first()
    }

    private fun pickLine(pick: Pick) = pick.hit.borrowable.not() && pick.hit.isHoldable && pick.card.canPlaceHolds
}
