package com.dorlarex.reader.ui

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import android.widget.ScrollView
import com.dorlarex.reader.data.Prefs
import com.dorlarex.reader.dict.Dictionary

/**
 * "Look up" on the reading screen: the word in the installed dictionaries and the user's own
 * folder, then Wiktionary when none of them has it, set as a printed entry in a dialog. The
 * search runs off the main thread (a dictionary's .idx is read whole on first use, and the online
 * call waits on the network); until it answers, the dialog says it is looking.
 */
object LookUp {
    /** Looks [word] up in a dialog that fills in when the answer comes. */
    fun show(act: Activity, word: String) {
        val body = FrameLayout(act).apply { addView(Design.sheetNote(act, "Looking up\u2026")) }
        val d = Design.dialog(act).setTitle(word).setView(ScrollView(act).apply { addView(body) })
            .setNegativeButton("Close", null).show()
        val dir = Prefs(act).dictionaryDir
        val dict = Dictionary(act)
        Thread {
            val (entries, missing) = find(dict, dir, word)
            act.runOnUiThread {
                // Closed before the answer came: nothing to fill.
                if (!d.isShowing) return@runOnUiThread
                body.removeAllViews()
                body.addView(if (entries.isEmpty()) Design.sheetNote(act, missing) else DefinitionView.build(act, entries))
            }
        }.start()
    }

    /** The entries for [word], offline first, then online; with none, the message that says why. */
    private fun find(dict: Dictionary, dir: String, word: String): Pair<List<Dictionary.Entry>, String> {
        val offline = dict.lookupAll(dir, word)
        if (offline.isNotEmpty()) return offline to ""
        val online = try {
            Dictionary.online(word)
        } catch (e: Exception) {
            return emptyList<Dictionary.Entry>() to Dictionary.notFound(dict.any(dir), unreachable = true)
        }
        return online to Dictionary.notFound(dict.any(dir), unreachable = false)
    }
}
