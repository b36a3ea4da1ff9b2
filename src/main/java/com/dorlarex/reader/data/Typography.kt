package com.dorlarex.reader.data

import org.json.JSONException
import org.json.JSONObject

/**
 * How the reader sets a book's text: the face (a bundled file's name, or "" for the system
 * serif), its size in sp, the line spacing as a multiple, and the page margin in dp.
 */
data class Typography(
    val face: String = "",
    val textSize: Float = 18f,
    val lineSpacing: Float = 1.3f,
    val margin: Int = 24,
) {
    fun toJson(): String = JSONObject()
        .put("face", face)
        .put("textSize", textSize.toDouble())
        .put("lineSpacing", lineSpacing.toDouble())
        .put("margin", margin)
        .toString()

    companion object {
        /** Where BookedFonts put the bundled faces; "" until it has run. */
        @Volatile var bundledDir = ""
            private set

        fun setBundledDir(dir: String) {
            bundledDir = dir
        }

        /** Null for text that is not a saved typography, so callers fall back to the default. */
        fun fromJson(json: String): Typography? = try {
            val o = JSONObject(json)
            val d = Typography()
            Typography(
                o.optString("face", d.face),
                o.optDouble("textSize", d.textSize.toDouble()).toFloat(),
                o.optDouble("lineSpacing", d.lineSpacing.toDouble()).toFloat(),
                o.optInt("margin", d.margin),
            )
        } catch (_: JSONException) {
            null
        }
    }
}
