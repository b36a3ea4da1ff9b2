package com.dorlarex.reader.plugin.libby

/**
 * The tab's measure of a card for [Soonest]: whether it has room for one more loan ([borrow]) or
 * one more hold. A card that does not report its count counts as empty; Libby refuses if it is not.
 */
internal fun room(card: Card, borrow: Boolean): Boolean =
    if (borrow) LibbyText.full(card.loanCount ?: 0, card.loanLimit, "loans") == null
    else LibbyText.full(card.holdCount ?: 0, card.holdLimit, "holds") == null
