package com.dorlarex.reader.plugin.libby

import android.annotation.SuppressLint
import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.ScrollView
import com.dorlarex.reader.data.Prefs
import com.dorlarex.reader.ui.Design
import com.dorlarex.reader.ui.Eink
import com.dorlarex.reader.ui.InkScroll
import com.dorlarex.reader.ui.PanelClean
import java.util.concurrent.Executors

/**
 * Adding a library card to Libby: find the library, then sign in with its card and PIN, or on the
 * library's own page when it signs its readers in there. Libby may first ask for its check that a
 * person is signing in. Opened with a card's websiteId, ils and user, it signs that card in again.
 */
class LibbySignInActivity : Activity() {
    private lateinit var api: LibbyApi
    private lateinit var root: LinearLayout
    private lateinit var body: LinearLayout
    private lateinit var page: ScrollView
    // The fields are kept from build to build, so what was typed stays through a refusal.
    private lateinit var find: LinearLayout
    private lateinit var user: LinearLayout
    private lateinit var pin: LinearLayout
    /** One worker, so the steps run one at a time, in order. */
    private val worker = Executors.newSingleThreadExecutor()

    /** The libraries the last search found; null before one. */
    private var found: List<LibraryHit>? = null
    private var library: LibraryHit? = null
    private var signIn: LibbyApi.SignIn? = null
    private var forms: SignInForms? = null
    private var form: SignInForm? = null
    /** The page shown in place of this screen: Libby's check or the library's own sign-in. */
    private var web: String? = null
    private var browser: WebView? = null
    /** A result or a refusal, shown on the page. */
    private var message: String? = null
    /** True while a step is out: the buttons draw dim and a second step is refused. */
    private var busy = false
    /** Opened for one card's library, so there is no search to step back to. */
    private var again = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Design.setDark(Prefs(this).darkMode)
        api = LibbyPlugin.api(this)
        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Design.PAPER)
        }
        Eink.insetForStatusBar(root)
        root.addView(Design.header(this, "Libby") { onBackPressed() })
        root.addView(Design.hairline(this))
        body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        page = InkScroll(this).apply { addView(body) }
        root.addView(page, LinearLayout.LayoutParams(-1, 0, 1f))
        find = Design.field(this, "Library name, city or ZIP code", Design.Icon.SEARCH)
        Design.fieldEdit(find).apply {
            imeOptions = EditorInfo.IME_ACTION_SEARCH
            setOnEditorActionListener { _, _, _ -> look(); true }
        }
        user = Design.field(this, "", null)
        pin = Design.field(this, "", null)
        Design.fieldEdit(pin).inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        setContentView(root)
        val websiteId = intent.getStringExtra("websiteId")
        if (websiteId == null) { build(); return }
        again = true
        Design.fieldEdit(user).setText(intent.getStringExtra("user").orEmpty())
        choose(LibraryHit(websiteId, intent.getStringExtra("library").orEmpty(), "", ""))
    }

    override fun onDestroy() {
        worker.shutdown()
        browser?.destroy()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // One step back: from a web page to the form, from a form to the library's forms, from a
        // library to the search.
        when {
            web != null -> web = null
            form != null && (forms?.forms?.size ?: 0) > 1 -> form = null
            library != null && !again -> { library = null; forms = null; form = null }
            else -> { super.onBackPressed(); return }
        }
        message = null
        build()
        PanelClean.screenChanged(this)
    }

    // ---- which page ----

    private fun build() {
        body.removeAllViews()
        for (f in listOf(find, user, pin)) (f.parent as? ViewGroup)?.removeView(f)
        web(web)
        val l = library
        val fs = forms
        val f = form
        when {
            l == null -> search()
            fs == null -> {
                body.addView(heading(l.name.ifBlank { "Your library" }))
                body.addView(para(message ?: "Asking Libby how this library signs its readers in...", message != null))
                if (!busy) body.addView(pill("Try again", true, true) { choose(l) })
            }
            f == null -> ways(l, fs)
            else -> card(l, f)
        }
    }

    private fun search() {
        body.addView(heading("Find your library"))
        body.addView(para(LibbyPlugin.FIND_HINT))
        body.addView(find, fieldAt())
        body.addView(pill(if (busy) "Searching..." else "Find", true, !busy) { look() })
        message?.let { body.addView(para(it, strong = true)) }
        val hits = found ?: return
        if (hits.isEmpty()) body.addView(para("No library matches that. Try part of its name, or its city."))
        for (hit in hits) {
            body.addView(Design.choiceRow(this, hit.name, hit.place, "", false) { choose(hit) })
            body.addView(Design.rowRule(this))
        }
    }

    /** The library's ways to sign in, when it has more than one. */
    private fun ways(l: LibraryHit, fs: SignInForms) {
        body.addView(heading(l.name))
        message?.let { body.addView(para(it, strong = true)) }
        if (fs.forms.isEmpty()) {
            body.addView(para("Libby has no way to sign in to this library from a reader. Sign in with Libby on a phone, then import from it."))
            return
        }
        body.addView(para("How do you sign in to this library?"))
        for (f in fs.forms) {
            body.addView(Design.choiceRow(this, f.name, "", "", false) { form = f; message = null; build() })
            body.addView(Design.rowRule(this))
        }
    }

    private fun card(l: LibraryHit, f: SignInForm) {
        body.addView(heading(l.name.ifBlank { f.name }))
        if (f.external) {
            body.addView(para("This library signs its readers in on its own page. Once you are in, it " +
                "comes back here by itself."))
            message?.let { body.addView(para(it, strong = true)) }
            body.addView(pill("Go to the library's page", true, !busy) {
                web = LibbyApi.libraryPage(forms!!.websiteId, f.ils)
                build()
            })
            return
        }
        body.addView(label(f.userLabel))
        Design.fieldEdit(user).hint = f.userHint
        body.addView(user, fieldAt())
        f.pinLabel?.let {
            body.addView(label(it))
            body.addView(pin, fieldAt())
        }
        message?.let { body.addView(para(it, strong = true)) }
        body.addView(pill(if (busy) "Signing in..." else "Sign in", true, !busy) { send(null) })
        body.addView(Design.sheetNote(this, "The card number and PIN go straight to Libby, which " +
            "checks them with the library. This reader never keeps a PIN."))
    }

    /** Shows [url] in a WebView in place of the page, or puts the page back when it is null. */
    @SuppressLint("SetJavaScriptEnabled")
    private fun web(url: String?) {
        page.visibility = if (url == null) View.VISIBLE else View.GONE
        if (url == null) {
            browser?.let { root.removeView(it); it.destroy() }
            browser = null
            return
        }
        if (browser != null) return
        browser = WebView(this).apply {
            settings.javaScriptEnabled = true
            webViewClient = object : WebViewClient() {
                // The page comes back to Libby's return address: that is the end of it here.
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    if (!LibbyApi.isSignInReturn(request.url.toString())) return false
                    returned(request.url)
                    return true
                }
            }
            loadUrl(url)
        }
        root.addView(browser, LinearLayout.LayoutParams(-1, 0, 1f))
    }

    // ---- the steps ----

    private fun look() {
        val q = Design.fieldEdit(find).text.toString()
        if (q.isBlank()) return
        work {
            val hits = api.findLibraries(q)
            return@work { found = hits }
        }
    }

    private fun choose(hit: LibraryHit) {
        library = hit
        forms = null
        form = null
        work {
            val s = api.beginSignIn()
            val fs = api.signInForms(s, hit.websiteId)
            return@work {
                signIn = s
                forms = fs
                // Signing in again goes straight to the card's own form.
                form = fs.forms.singleOrNull() ?: fs.forms.find { it.ils == intent.getStringExtra("ils") }
            }
        }
    }

    /** Signs the card in with what is typed, and with the check's answer when Libby asked for one. */
    private fun send(captcha: String?) {
        val s = signIn ?: return
        val fs = forms ?: return
        val f = form ?: return
        val card = Design.fieldEdit(user).text.toString()
        val secret = Design.fieldEdit(pin).text.toString()
        work { added(api.signIn(s, fs, f, card, secret, captcha)) }
    }

    /** The web page came back: with the check's answer, or from the library's own sign-in. */
    private fun returned(u: Uri) {
        web = null
        val captcha = u.getQueryParameter("captcha")
        if (captcha != null) { send(captcha); return }
        val s = signIn ?: return
        work { added(api.completeExternal(s, u.getQueryParameter("continuation").orEmpty())) }
    }

    /** Signed in: say which card came in and go back to where the screen was opened from. */
    private fun added(a: LibbyApi.Added): () -> Unit = {
        PanelClean.toast(this, "${a.card?.name ?: library?.name ?: "The library"} is added")
        finish()
    }

    /**
     * Runs one step off the main thread while the page shows busy, then applies what the step
     * returns on the main thread and redraws. A refusal leaves its message on the page; Libby's
     * check opens its page.
     */
    private fun work(step: () -> () -> Unit) {
        if (busy) return
        busy = true
        message = null
        build()
        worker.execute {
            val set: () -> Unit = try {
                step()
            } catch (e: LibbyApi.CaptchaNeeded) {
                { web = LibbyApi.checkPage(e.key) }
            } catch (e: LibbyApi.LibbyError) {
                { message = e.message }
            } catch (e: Exception) {
                { message = "No connection to Libby. Check Wi-Fi and try again." }
            }
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                busy = false // before build, or the buttons it draws stay dead
                set()
                if (isFinishing) return@runOnUiThread
                build()
                PanelClean.screenChanged(this)
            }
        }
    }

    // ---- drawn pieces ----

    private fun heading(text: String) = Design.text(this, text, 19f, 600).apply {
        setPadding(Design.dp(context, 20f), Design.dp(context, 24f), Design.dp(context, 20f), Design.dp(context, 4f))
    }

    private fun para(text: String, strong: Boolean = false) =
        Design.text(this, text, 14.5f, if (strong) 500 else 400, Design.INK).apply {
            setPadding(Design.dp(context, 20f), Design.dp(context, 8f), Design.dp(context, 20f), Design.dp(context, 4f))
            setLineSpacing(0f, 1.4f)
        }

    private fun label(text: String) = Design.text(this, text, 13f, 500, Design.SECONDARY).apply {
        setPadding(Design.dp(context, 20f), Design.dp(context, 16f), Design.dp(context, 20f), Design.dp(context, 6f))
    }

    private fun fieldAt() = LinearLayout.LayoutParams(-1, Design.dp(this, 48f)).apply {
        leftMargin = Design.dp(this@LibbySignInActivity, 20f)
        rightMargin = Design.dp(this@LibbySignInActivity, 20f)
    }

    private fun pill(label: String, solid: Boolean, enabled: Boolean, onTap: () -> Unit): View =
        LinearLayout(this).apply {
            setPadding(Design.dp(context, 20f), Design.dp(context, 14f), Design.dp(context, 20f), 0)
            addView(Design.pillButton(this@LibbySignInActivity, label, null, solid) { if (enabled) onTap() }.apply {
                layoutParams = LinearLayout.LayoutParams(-1, Design.dp(context, 50f))
                alpha = if (enabled) 1f else 0.5f
            })
        }
}
