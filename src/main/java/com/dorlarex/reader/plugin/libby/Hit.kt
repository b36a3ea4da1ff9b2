package com.dorlarex.reader.plugin.libby

/** One card's view of a title, with the numbers. */
data class Hit(
    val info: TitleInfo,
    val isAvailable: Boolean,
    val isHoldable: Boolean,
    val ownedCopies: Int,
    val availableCopies: Int,
    val holdsCount: Int,
    val waitDays: Int,
    val luckyDayCopies: Int,
) {
    val luckyDay: Boolean get() = luckyDayCopies > 0
    /**
     * Lucky-day copies count as borrowable even when isAvailable is false.
     */
    val borrowable: Boolean get() = isAvailable || luckyDay

    /** Not borrowable, not a pre-release, and not owned by the library. */
    val notOwned: Boolean
        get() = !borrowable && !info.preRelease &&
            (info.owned == false || (info.owned == null && ownedCopies == 0))

    /**
     * owned is only overwritten when the live value is non-null. Every count is always replaced.
     */
    fun with(a: Availability): Hit = copy(
        info = a.owned?.let { info.copy(owned = it) } ?: info,
        isAvailable = a.isAvailable,
        isHoldable = a.isHoldable,
        ownedCopies = a.ownedCopies,
        availableCopies = a.availableCopies,
        holdsCount = a.holdsCount,
        waitDays = a.waitDays,
        luckyDayCopies = a.luckyDayCopies,
    )
}
