package com.dorlarex.reader.plugin.libby

/**
 * Equality compares both the card and the hit.
 */
internal data class Pick(val card: Card, val hit: Hit)
