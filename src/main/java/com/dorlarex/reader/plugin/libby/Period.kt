package com.dorlarex.reader.plugin.libby

/**
 * Equality compares both n and unit.
 */
data class Period(val n: Int, val unit: String) {
}
