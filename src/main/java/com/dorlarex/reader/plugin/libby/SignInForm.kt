package com.dorlarex.reader.plugin.libby

/**
 * One way to sign in to a library, identified by its `ils`. A form's [type] is either a local login (`"Local"`) or
 * an external login (`"External"`); [userLabel] names what the user field asks for. [pinLabel] may be `null`.
 *
 * [alwaysCaptcha] marks a form whose sign-in always needs a captcha.
 */
data class SignInForm(
    val ils: String,
    val type: String,
    val name: String,
    val userLabel: String,
    val userHint: String,
    val pinLabel: String?,
    val pinHelp: String,
    val alwaysCaptcha: Boolean = false,
) {
    /** Whether this form is a Local login. */
    val local: Boolean get() = type == LOCAL

    /** Whether this form is an External login. */
    val external: Boolean get() = type == EXTERNAL

    companion object {
        /**
         * The type match is exact and case-sensitive, so a type other than these two constants
         * leaves both local and external false.
         */
        const val LOCAL = "Local"
        const val EXTERNAL = "External"
    }
}
