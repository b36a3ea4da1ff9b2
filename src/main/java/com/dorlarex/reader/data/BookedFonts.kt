package com.dorlarex.reader.data

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream

object BookedFonts {

    /** Asset folder holding the reading-typeface TTFs. */
    const val ASSET_DIR = "fonts/reading"

    /**
     * Extract every bundled reading face into the app's files dir and point
     * [Typography] at it. Files already present at the asset's size are skipped.
     */
    fun install(ctx: Context): File {
        val dir = File(ctx.filesDir, "fonts")
        try {
            dir.mkdirs()
            val assets = ctx.assets
            val names = assets.list(ASSET_DIR) ?: emptyArray()
            for (name in names) {
                if (!name.endsWith(".ttf")) continue
                val out = File(dir, name)
                val size = try {
                    assets.openFd("$ASSET_DIR/$name").use { it.length }
                } catch (_: Exception) {
                    -1L
                }
                // A size of -1 means the asset's length could not be read. Any existing copy is
                // then kept rather than recopied.
                if (out.exists() && (size < 0L || out.length() == size)) continue
                assets.open("$ASSET_DIR/$name").use { input ->
                    FileOutputStream(out).use { input.copyTo(it) }
                }
            }
        } catch (e: Exception) {
            Log.w("Reader/fonts", "bundled fonts not installed: ${e.message}")
        }
        // This runs even when extraction failed, so Typography always gets the directory, which
        // may be empty or partial.
        Typography.setBundledDir(dir.absolutePath)
        return dir
    }
}
