/*
 * Turns JSON response bodies into library search hits and sign-in form descriptions. hits walks
 * each branch and then that branch's systems, keeping the first system seen for each websiteId in
 * the order found. forms filters the form entries, builds a SignInForm for local and external
 * types and records any other type as skipped. label, hint, dashed and sentence turn field keys or
 * labels into text for display, and the only state they share is the constant LABELS map.
 */
package com.dorlarex.reader.plugin.libby

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

internal object LibraryJson {
    fun hits(body: String): List<LibraryHit> {
        // The linked map keeps first-seen order, and keying it by websiteId drops any later system
        // that repeats an id.
        val out = linkedMapOf<String, LibraryHit>()
        objects(JSONObject(body).optJSONArray("branches")).forEach { b ->
            val where = listOf(b.optString("city"), b.optString("regionCode"))
                .map(String::trim).filter { it.isNotEmpty() && it != "null" }.joinToString(", ")
            objects(b.optJSONArray("systems")).forEach { s ->
                val wid = s.opt("websiteId")?.toString().orEmpty().trim()
                val name = s.optString("name").trim()
                if (wid.isEmpty() || wid == "null" || name.isEmpty() || out.containsKey(wid)) return@forEach
                out[wid] = LibraryHit(wid, name, s.optString("fulfillmentId"), where)
            }
        }
        return out.values.toList()
    }

    fun forms(websiteId: String, body: String): SignInForms {
        val j = JSONObject(body)
        val forms = mutableListOf<SignInForm>()
        val skipped = mutableListOf<String>()
        var visitorHome = ""
        objects(j.optJSONArray("forms")).forEach { f ->
            visitorHome = ""
            val kind = f.optString("type")
            val id = f.optString("ilsName").trim()
            val display = f.optString("displayName").trim().ifBlank { id }
            // visitorHome is cleared at the top of each form, so only this form's visitorHomeWebsiteId
            // can cause a skip.
            if (!f.isNull("visitorHomeWebsiteId")) visitorHome = f.optString("visitorHomeWebsiteId").trim()
            // A form is dropped when it has no ilsName, is marked as a ghost, or names a visitor
            // home website.
            if (id.isEmpty() || f.optBoolean("isGhost", false) || visitorHome.isNotEmpty()) return@forEach
            when (kind) {
                SignInForm.LOCAL -> {
                    val user = f.optJSONObject("local")?.optJSONObject("username")
                    val pass = f.optJSONObject("local")?.optJSONObject("password")
                    // A missing username object counts as enabled, because the null-safe call
                    // yields null, not false.
                    if (user?.optBoolean("enabled", true) == false) {
                        return@forEach
                    }
                    // The PIN label is set only when password.enabled is explicitly true, and the
                    // help URL is forced to https or emptied.
                    forms += SignInForm(
                        id,
                        kind,
                        display,
                        label(user, "card-number"),
                        hint(user, "card-number"),
                        if (pass?.optBoolean("enabled", false) == true) label(pass, "pin") else null,
                        url(f.optString("pinHelpUrl")),
                        f.optBoolean("alwaysRequireCaptcha", false),
                    )
                }
                // External forms carry no field labels, hint, PIN label or help URL.
                SignInForm.EXTERNAL -> forms += SignInForm(
                    id,
                    kind,
                    display,
                    "",
                    "",
                    null,
                    "",
                    f.optBoolean("alwaysRequireCaptcha", false),
                )
                else -> skipped += kind
            }
        }
        // The captcha key is empty when the body has no captcha object.
        return SignInForms(websiteId, forms, j.optJSONObject("captcha")?.optString("key") ?: "", skipped)
    }

    /**
     * A null array gives an empty list, and elements that are not objects are dropped.
     */
    private fun objects(array: JSONArray?): List<JSONObject> =
        array?.let { a -> (0 until a.length()).mapNotNull(a::optJSONObject) }.orEmpty()

    /**
     * Keys are in dashed form, so they match what dashed produces from camelCase or snake_case
     * keys.
     */
    private val LABELS = buildMap {
        put("card-number", "Card number")
        put("library-card", "Card number")
        put("barcode", "Card number")
        put("library-card-or-username", "Card number or username")
        put("username", "Username")
        put("login", "Login")
        put("user-id", "User ID")
        put("id-number", "ID number")
        put("student-id", "Student ID")
        put("email-address", "Email address")
        put("pin", "PIN")
        put("password", "Password")
        put("pin-or-password", "PIN or password")
        put("phone-last-4-digits", "Last 4 digits of your phone number")
        put("phone-number", "Phone number")
        put("phone-number-or-password", "Phone number or password")
        put("last-name", "Last name")
        put("first-name", "First name")
    }

    fun label(field: JSONObject?, fallback: String): String {
        // A usable explicit label wins and goes through sentence. Otherwise the key, or the
        // fallback, is dashed and looked up.
        field?.optString("label")?.trim()?.takeIf { it.isNotEmpty() && it != "null" }?.let { return sentence(it) }
        val name = dashed(field?.optString("key")?.trim()?.takeIf { it.isNotEmpty() && it != "null" } ?: fallback)
        LABELS[name]?.let { return it }
        // For example, the key "birthdateMMDD" dashes to "birthdate-mmdd" and gives "Date of
        // birth". An unknown key such as "favoriteColor" gives "Favorite color".
        if (name.startsWith("birthdate")) return "Date of birth"
        return name.replace('-', ' ').replaceFirstChar { it.uppercase(Locale.ROOT) }
    }

    fun hint(field: JSONObject?, fallback: String): String {
        // Resolves the key the same way label does but ignores any explicit label. For
        // "birthdateMMDD" the hint is "As MMDD".
        val name = dashed(field?.optString("key")?.trim()?.takeIf { it.isNotEmpty() && it != "null" } ?: fallback)
        if (name in setOf("card-number", "library-card", "barcode")) {
            return "Printed on the card, often beneath its barcode."
        }
        if (name == "library-card-or-username") return "No username yet? Try the card's number instead."
        if (name.startsWith("birthdate-")) {
            return "As ${name.removePrefix("birthdate-").uppercase(Locale.ROOT)}"
        }
        return ""
    }

    /**
     * Splits on case and digit boundaries and on underscores, then lowercases. For example,
     * "PINOrPassword" becomes "pin-or-password" and "phone_last4Digits" becomes
     * "phone-last-4-digits".
     */
    fun dashed(key: String): String = key
        .replace(Regex("(?<=[a-z])(?=[A-Z0-9])|(?<=[0-9])(?=[A-Za-z])|(?<=[A-Z])(?=[A-Z][a-z])"), "-")
        .replace('_', '-')
        .lowercase(Locale.ROOT)

    /**
     * Text with any lowercase letter is returned unchanged. All-caps text is lowercased, given a
     * capital first letter, and has the words pin, id and zip uppercased, so "LIBRARY PIN" becomes
     * "Library PIN".
     */
    fun sentence(s: String): String =
        s.takeIf { it.any(Char::isLowerCase) } ?: s.lowercase(Locale.ROOT).replaceFirstChar { it.uppercase(Locale.ROOT) }
            .replace(Regex("\\b(pin|id|zip)\\b", RegexOption.IGNORE_CASE)) { it.value.uppercase(Locale.ROOT) }

    /**
     * An https URL is kept and an http URL is upgraded to https. Anything else, including blank or
     * relative text, becomes "".
     */
    private fun url(url: String): String {
        val value = url.trim()
        return when {
            value.startsWith("https://") -> value
            value.startsWith("http://") -> "https://${value.removePrefix("http://")}"
            else -> ""
        }
    }
}
