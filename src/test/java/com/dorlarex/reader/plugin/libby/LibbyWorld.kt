package com.dorlarex.reader.plugin.libby

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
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
        fun views(v: View): List<View> =
            listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
        fun Activity.shown() = views(window.decorView).filter { it.isShown }
        fun Activity.texts() = shown().filterIsInstance<TextView>().filter { it !is EditText }.map { it.text.toString() }
        fun Activity.edits() = shown().filterIsInstance<EditText>()

        /** Taps the nearest view that takes taps around the text [label]. */
        fun Activity.tap(label: String) {
            val at = shown().filterIsInstance<TextView>().first { it.text.toString() == label }
            generateSequence(at as View) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        }

        /** Lets the main thread run what the workers posted until [done]. */
        fun until(done: () -> Boolean) {
            val end = System.currentTimeMillis() + 15_000
            while (true) {
                shadowOf(Looper.getMainLooper()).idle()
                if (done()) return
                check(System.currentTimeMillis() < end) { "waited 15 s" }
                Thread.sleep(20)
            }
        }
    }
}
