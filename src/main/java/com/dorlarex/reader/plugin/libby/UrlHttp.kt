package com.dorlarex.reader.plugin.libby

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * HTTPS via [HttpURLConnection], with redirects followed by hand so that each
 * hop can be held to https.
 */
class UrlHttp(private val userAgent: String) : Http {

    /**
     * The JSON API. Redirects are surfaced to the caller through the Location
     * of the response, not followed.
     */
    override fun send(r: Http.Request): Http.Response {
        require(r.url.startsWith("https://")) { "Libby is only reached over https" }
        val conn = URL(r.url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = r.method
            conn.connectTimeout = 15_000
            conn.readTimeout = 30_000
            // A 3xx comes back as the status, with its Location passed on for the caller to act
            // on.
            conn.instanceFollowRedirects = false
            conn.setRequestProperty("User-Agent", userAgent)
            // Caller headers are set after User-Agent, so a caller's own User-Agent replaces the
            // default.
            for ((name, value) in r.headers) conn.setRequestProperty(name, value)
            r.json?.let { body ->
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val status = conn.responseCode
            // errorStream can be null for an error with no body. The safe call and orEmpty then
            // give an empty body.
            val stream = if (status >= 400) conn.errorStream else conn.inputStream
            val body = stream?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
            return Http.Response(status, body, conn.getHeaderField("Location"))
        } finally {
            conn.disconnect()
        }
    }

    /**
     * The bytes. Up to five redirects are followed here, and each hop is
     * required to stay on https; a plaintext hop is refused rather than
     * followed.
     */
    override fun download(url: String, dest: File, progress: (Long, Long) -> Unit) {
        var next = url
        var hops = 0
        while (true) {
            // This runs on every pass, so a Location that leaves https is refused before any
            // connection is opened to it.
            require(next.startsWith("https://")) { "Libby downloads are only fetched over https" }
            val conn = URL(next).openConnection() as HttpURLConnection
            try {
                conn.connectTimeout = 15_000
                conn.readTimeout = 60_000
                conn.instanceFollowRedirects = false
                conn.setRequestProperty("User-Agent", userAgent)
                conn.setRequestProperty("Accept", "*/*")
                val status = conn.responseCode
                // hops++ is post-increment, so hops 0 to 4 pass and five redirects are followed. A
                // sixth 3xx falls through to the status check below and is thrown as a refused
                // download.
                if (status in 300..399 && hops++ < 5) {
                    next = conn.getHeaderField("Location") ?: error("a redirect without a location")
                    continue
                }
                if (status !in 200..299) {
                    throw LibbyApi.LibbyError(status, "", "The download was refused (HTTP $status).")
                }
                conn.inputStream.use { input -> Http.save(input, dest, conn.contentLengthLong, progress) }
                return
            } finally {
                // This also runs on continue, so each hop's connection is closed before the next
                // one opens.
                conn.disconnect()
            }
        }
    }
}
