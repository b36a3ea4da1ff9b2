/*
 * Holds a length as a count n with a unit name in text.
 */
package com.dorlarex.reader.plugin.libby

data class Period(val n: Int, val unit: String)
