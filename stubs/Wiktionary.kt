// Stand-in for Wiktionary's REST definition API (en.wiktionary.org/api/rest_v1/page/definition/
// <word>): answers from its own small word list with the JSON the app parses ("en": parts of speech,
// each with definitions in HTML), and 404 for a word it doesn't have.
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder

class Wiktionary private constructor() {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val port: Int get() = server.address.port

    init {
        server.createContext("/api/rest_v1/page/definition/") { ex ->
            val word = URLDecoder.decode(ex.requestURI.rawPath.substringAfterLast('/'), "UTF-8")
            val senses = WORDS[word]
            val body = senses?.let { json(it) }?.toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1L)
            body?.let { ex.responseBody.write(it) }
            ex.close()
        }
        server.start()
    }

    /** Stops serving; the host stays routed here, so it is unreachable rather than real. */
    fun stop() = server.stop(0)

    private fun json(senses: List<Pair<String, String>>): String =
        senses.groupBy({ it.first }, { it.second }).entries.joinToString(",", "{\"en\":[", "]}") { (pos, defs) ->
            "{\"partOfSpeech\":${q(pos)},\"language\":\"English\",\"definitions\":[" +
                defs.joinToString(",") { "{\"definition\":${q(it)}}" } + "]}"
        }

    private fun q(s: String) = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

    companion object {
        const val HOST = "en.wiktionary.org"

        /** Starts the API on an ephemeral port and routes [HOST] to it. */
        fun start(): Wiktionary = Wiktionary().also { Hosts.route(HOST, it.port) }

        /** Word → (part of speech, definition in HTML). */
        val WORDS = mapOf(
            "quokka" to listOf("Noun" to "A small <a href=\"/wiki/wallaby\">wallaby</a> of south-western Australia."),
            "gallop" to listOf(
                "Verb" to "To ride at a <b>gallop</b>.",
                "Noun" to "The fastest gait of a horse.",
                "Noun" to "A ride at such a gait."),
        )
    }
}
