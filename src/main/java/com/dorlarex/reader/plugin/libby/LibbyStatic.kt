package com.dorlarex.reader.plugin.libby

import android.content.Context
import android.net.Uri
import android.util.Log
import android.webkit.WebResourceResponse
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * Keeps the Libby reader's static JS and CSS, served from
 * `bflat.read.libbyapp.com`, on disk.
 *
 * Every one of those files lives under a bundle directory named for its Libby
 * version (`bifocal-…`), so that directory name is part of each URL. A file is
 * stored under its bundle the first time it is downloaded, and each time a
 * file is completed, every other bundle except the newest one is deleted.
 *
 * URLs with a query string are not intercepted; the key is just the bundle
 * version and the file inside it.
 */
object LibbyStatic {

    private const val TAG = "LibbyStatic"
    private const val HOST = "bflat.read.libbyapp.com"

    /** `/_d/bifocal-x/common/x.js` → bundle + relative path. */
    private val PATH = Regex("^/_d/(bifocal-[A-Za-z0-9.\\-]+)/[A-Za-z0-9._/\\-]+\\.(js|css)$")

    private val fetching = ConcurrentHashMap.newKeySet<String>()
    /**
     * A single thread runs downloads and prunes one at a time.
     */
    private val worker = Executors.newSingleThreadExecutor()

    /** The version bundle and the path inside it, or null for anything we do not intercept. */
    fun keyOf(url: Uri): Pair<String, String>? {
        if (url.scheme != "https" || url.host != HOST || url.query != null) return null
        val path = url.path ?: return null
        // The pattern admits dots and slashes, so this keeps the resolved file inside its bundle
        // directory.
        if (path.contains("..")) return null
        val m = PATH.matchEntire(path) ?: return null
        // For example, "/_d/bifocal-1.2/common/x.js" gives ("bifocal-1.2", "common/x.js").
        return m.groupValues[1] to path.removePrefix("/_d/${m.groupValues[1]}/")
    }

    private fun dir(ctx: Context) = File(ctx.filesDir, "libby-reader")

    private fun file(ctx: Context, key: Pair<String, String>) =
        File(File(dir(ctx), key.first), key.second)

    /**
     * Start keeping this URL if it is a static file and we do not have it yet.
     * The download runs on a background worker; a failed download is only
     * logged, and the finished file is only renamed into place, so a
     * half-written one is never served.
     */
    fun keep(ctx: Context, url: Uri) {
        val key = keyOf(url) ?: return
        val dest = file(ctx, key)
        // add returns false while the same URL is already being fetched, so each URL has at most
        // one download in flight.
        if (dest.isFile || !fetching.add(url.toString())) return
        // The worker holds only the application context, never the caller's.
        val app = ctx.applicationContext
        worker.execute {
            try {
                val conn = (URL(url.toString()).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15_000
                    readTimeout = 30_000
                }
                try {
                    if (conn.responseCode != 200) return@execute
                    dest.parentFile?.mkdirs()
                    val part = File(dest.path + ".part")
                    conn.inputStream.use { input ->
                        part.outputStream().use { out -> input.copyTo(out) }
                    }
                    if (!part.renameTo(dest)) part.delete()
                    prune(app, key.first)
                } finally {
                    conn.disconnect()
                }
            } catch (e: Exception) {
                Log.i(TAG, "not kept: ${key.second} (${e.javaClass.simpleName})")
            } finally {
                // Released on every outcome, so a later call can retry after a failure or a
                // non-200 response.
                fetching.remove(url.toString())
            }
        }
    }

    /** The kept file as a response for a static URL, or null to fetch from the network. */
    fun answer(ctx: Context, url: Uri, origin: String?): WebResourceResponse? {
        val key = keyOf(url) ?: return null
        val f = file(ctx, key)
        if (!f.isFile) return null
        val mime = if (key.second.endsWith(".css")) "text/css" else "application/javascript"
        val headers = HashMap<String, String>()
        // Echo the requesting origin when known, otherwise allow any origin.
        if (!origin.isNullOrBlank()) {
            headers["Access-Control-Allow-Origin"] = origin
            // CORS forbids credentials with the "*" wildcard, so they are allowed only when a
            // specific origin is echoed.
            headers["Access-Control-Allow-Credentials"] = "true"
            headers["Vary"] = "Origin"
        } else {
            headers["Access-Control-Allow-Origin"] = "*"
        }
        return try {
            // The file can vanish if it is pruned after the isFile check. Returning null then
            // falls back to the network.
            WebResourceResponse(mime, "utf-8", 200, "OK", headers, f.inputStream())
        } catch (_: Exception) {
            null
        }
    }

    /** Delete every bundle but the one just completed and the newest other one. */
    private fun prune(ctx: Context, kept: String) {
        val root = dir(ctx)
        val bundles = root.listFiles()?.filter { it.isDirectory }
            ?.sortedByDescending { it.lastModified() } ?: return
        // Drops the completed bundle from the list, then skips the first remaining entry, so the
        // completed bundle and the most recently modified other bundle survive. Everything older
        // is deleted.
        bundles.filter { it.name != kept }.drop(1).forEach { it.deleteRecursively() }
    }
}
