/*
 * Carries one title's hold on a card: queue place, copy counts, expected wait and flags.
 */
package com.dorlarex.reader.plugin.libby

data class Hold(
    val info: TitleInfo,
    val cardId: String,
    val isAvailable: Boolean,
    val position: Int,
    val holdsCount: Int,
    val ownedCopies: Int,
    val waitDays: Int,
    val suspended: Boolean,
    val luckyDay: Boolean,
)
