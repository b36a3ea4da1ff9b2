/*
 * Period options with an optional preferred one. one and NONE build the common cases.
 */
package com.dorlarex.reader.plugin.libby

data class Periods(val options: List<Period>, val preferred: Period?) {
    companion object {
        fun one(p: Period) = Periods(listOf(p), p)
        val NONE = Periods(emptyList(), null)
    }
}
