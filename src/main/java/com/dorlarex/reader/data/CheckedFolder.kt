package com.dorlarex.reader.data

/** A library folder: its URI and display name. */
data class CheckedFolder(val uri: String, val name: String)
