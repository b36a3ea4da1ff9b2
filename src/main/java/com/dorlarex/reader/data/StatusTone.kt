package com.dorlarex.reader.data

/** Display tone of a status bar item. */
enum class StatusTone(val key: String) { INK("ink"), GREY("grey") }
