package com.dorlarex.reader.plugin.libby

/**
 * Live availability for one title: is a copy free to borrow right now, or
 * do you join the queue - and how long is the queue.
 */
data class Availability(
    val id: String,
    val isAvailable: Boolean,
    val availableCopies: Int,
    val ownedCopies: Int,
    val luckyDayCopies: Int,
    val holdsCount: Int,
    val waitDays: Int,
    val isHoldable: Boolean,
    val owned: Boolean? = null,
)
