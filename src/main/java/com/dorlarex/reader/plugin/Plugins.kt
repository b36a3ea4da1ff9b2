package com.dorlarex.reader.plugin

import android.content.Context
import com.dorlarex.reader.plugin.libby.LibbyPlugin

/**
 * The loaded plugins. Callers use only this and ReaderPlugin.
 */
object Plugins {

    /** All plugins, in order. */
    val all: List<ReaderPlugin> = listOf(LibbyPlugin)

    /** Those the user has switched on, in order. */
    fun enabled(ctx: Context): List<ReaderPlugin> = all.filter { it.isEnabled(ctx) }

    /**
     * Null when no plugin has this id; with duplicate ids the first in all wins.
     */
    fun byId(id: String): ReaderPlugin? = all.firstOrNull { it.id == id }
}
