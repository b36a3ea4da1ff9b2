package com.dorlarex.reader.plugin

import android.app.Activity
import android.content.Context
import android.widget.LinearLayout

/**
 * The plugin boundary — the contract a plugin implements to join the host.
 *
 * A plugin owns a TAB of its own; the host hands it a [Host] to talk back.
 */
interface ReaderPlugin {

    /** A short, stable id. */
    val id: String

    /** The name shown on the tab and in settings. */
    val name: String

    /**
     * Plugins.enabled calls this on every plugin in all, keeping that order.
     */
    fun isEnabled(ctx: Context): Boolean
    fun setEnabled(ctx: Context, on: Boolean)

    /**
     * This plugin's tab.
     */
    fun tab(host: Host): Tab

    /**
     * This plugin's settings, built into [body]; [rebuild] asks the host
     * to rebuild the settings view.
     */
    fun settings(activity: Activity, body: LinearLayout, rebuild: () -> Unit)

    /** The tab. Plugins build their views; refresh policy is theirs. */
    interface Tab {
        /** Draw the tab's content into [body]. */
        fun render(body: LinearLayout)

        /** Run a search from the shared field against this tab. */
        fun search(query: String)

        /** What the shared field shows in front of this tab. */
        val searchHint: String

        /** Close whatever sits above the tab layer. */
        fun close() {}

        /** Step BACK one layer within this tab. True when it consumed the
         *  step; false when there is nowhere left to go. */
        fun back(): Boolean = false

        /** Called when the tab is resumed. */
        fun resumed() {}
    }

    /** What the host offers a tab. */
    interface Host {
        /**
         * The id is a Long, not the String plugin id.
         */
        fun openBook(id: Long)
        fun status(text: String?)

        /** Put [text] in the shared field without searching. */
        fun setQuery(text: String) {}

        /** Repaint the tab; by default the same as [redraw] without arguments. */
        fun redraw(clean: Boolean) = redraw()
        /**
         * Abstract: every Host must implement it. redraw(clean) forwards here by default, so a
         * Host that keeps that default ignores the clean flag.
         */
        fun redraw()

        /** The host Activity, for anything a tab wants to show as a dialog. */
        val activity: Activity
    }
}
