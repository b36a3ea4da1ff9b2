package com.dorlarex.reader.plugin.libby

import android.app.Activity
import android.widget.EditText
import android.widget.TextView
import com.dorlarex.reader.ui.tappable
import com.dorlarex.reader.ui.views
import org.robolectric.RuntimeEnvironment
import stubs.LibbyStub

/** The Libby stand-in with two libraries, one clock for it and the plugin, and the screens' helpers. */
class LibbyWorld {
    var clock = 1_700_000_000_000L
    val libby = LibbyStub().apply { now = { clock } }.start()
    val river = libby.library("Riverside Public Library", "riverside", "101", city = "Riverside", loanLimit = 2)
    val hill = libby.library("Hill County Library", "hill", "202", city = "Hillsboro")
    val app = RuntimeEnvironment.getApplication()
    val store = LibbyStore(app)
    val api = LibbyApi(UrlHttp("test"), store, log = {}, now = { clock })

    init {
        LibbyPlugin.forget()
        LibbyPlugin.now = { clock }
    }

    /** Stops the stand-in and gives the plugin back its clock. */
    fun stop() {
        libby.stop()
        LibbyPlugin.now = { System.currentTimeMillis() }
    }

    /** Signs a new patron of [library] in, as the sign-in screen does. */
    fun signIn(library: LibbyStub.Library, user: String, pin: String = "1234"): LibbyApi.Added {
        library.patron(user, pin)
        val s = api.beginSignIn()
        val forms = api.signInForms(s, library.websiteId)
        return api.signIn(s, forms, forms.forms.single(), user, pin)
    }

    companion object {
        fun Activity.shown() = views(window.decorView).filter { it.isShown }
        fun Activity.texts() = shown().filterIsInstance<TextView>().filter { it !is EditText }.map { it.text.toString() }
        fun Activity.edits() = shown().filterIsInstance<EditText>()

        /** Taps the nearest view that takes taps around the text [label]. */
        fun Activity.tap(label: String) {
            tappable(shown().filterIsInstance<TextView>().first { it.text.toString() == label }).performClick()
        }
    }
}
