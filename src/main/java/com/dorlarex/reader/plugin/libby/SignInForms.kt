package com.dorlarex.reader.plugin.libby

/**
 * One library's sign-in options: its [websiteId], its login [forms], the captcha site [captchaKey] shared across
 * those forms, and [others], the library's other services.
 */
data class SignInForms(
    val websiteId: String,
    val forms: List<SignInForm>,
    val captchaKey: String,
    val others: List<String> = emptyList(),
)
