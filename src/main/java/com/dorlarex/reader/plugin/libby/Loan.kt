/*
 * Records a card's loan. renewable requires a nonzero renewableOn, with now at or past it and
 * still before expires.
 */
package com.dorlarex.reader.plugin.libby

data class Loan(
    val info: TitleInfo,
    val cardId: String,
    val expires: Long,
    val renewableOn: Long = 0,
) {
    fun renewable(now: Long): Boolean =
        renewableOn > 0 &&
            now >= renewableOn &&
            expires > now
}
