/*
 * Pairs each source with a stored key and label; byKey gives null for an unknown key.
 */
package com.dorlarex.reader.ui

enum class Source(val key: String, val label: String) {
    LOCAL("local", "Local"), LIBBY("libby", "Libby"), WEB("web", "Web Catalog");
    companion object { fun byKey(k: String) = entries.find { it.key == k } }
}
