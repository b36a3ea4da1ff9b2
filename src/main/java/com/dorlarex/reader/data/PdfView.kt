/*
 * Holds PDF page view settings and converts them to and from a JSON string, where blank or
 * unparseable input and any missing key fall back to the constructor defaults.
 */
package com.dorlarex.reader.data

import org.json.JSONObject

/** View settings for PDF pages, stored as JSON. */
data class PdfView(
    var mode: String = "fit-page",
    var zoom: Float = 1.0f,
    var crop: Boolean = false,
) {
    fun toJson(): String = JSONObject()
        .put("mode", mode).put("zoom", zoom).put("crop", crop).toString()

    companion object {
        fun fromJson(s: String): PdfView {
            if (s.isBlank()) return PdfView()
            // A malformed string yields all defaults, never a partially filled object.
            return try {
                val o = JSONObject(s)
                PdfView(
                    mode = o.optString("mode", "fit-page"),
                    zoom = o.optDouble("zoom", 1.0).toFloat(),
                    crop = o.optBoolean("crop", false),
                )
            } catch (_: Exception) { PdfView() }
        }
    }
}
