// Stand-in for the dictionary download host the app's offers name (download.huzheng.org): serves
// the offered .tar.bz2 archives of StarDict dictionaries, which it builds at start from its own
// small Webster-style word list. Unknown paths get 404.
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream

class DictHost private constructor() {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val port: Int get() = server.address.port

    /** Archive path → bytes, one per dictionary the host holds. */
    private val archives = NAMES.associate { "/dict.org/$it.tar.bz2" to archive(it) }

    init {
        server.createContext("/") { ex ->
            val body = archives[ex.requestURI.path]
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1L)
            body?.let { ex.responseBody.write(it) }
            ex.close()
        }
        server.start()
    }

    /** Stops serving; the host stays routed here, so it is unreachable rather than real. */
    fun stop() = server.stop(0)

    /** A tar.bz2 holding the folder [name]/ with a StarDict dictionary of [WORDS]. */
    private fun archive(name: String): ByteArray {
        val dir = Files.createTempDirectory("dicthost").toFile()
        StarDict.write(dir, name, name, WORDS)
        val out = ByteArrayOutputStream()
        TarArchiveOutputStream(BZip2CompressorOutputStream(out)).use { tar ->
            for (f in dir.listFiles()!!) {
                tar.putArchiveEntry(TarArchiveEntry(f, "$name/${f.name}"))
                f.inputStream().use { it.copyTo(tar) }
                tar.closeArchiveEntry()
            }
        }
        dir.deleteRecursively()
        return out.toByteArray()
    }

    companion object {
        const val HOST = "download.huzheng.org"

        /** Starts the host on an ephemeral port and routes [HOST] to it. */
        fun start(): DictHost = DictHost().also { Hosts.route(HOST, it.port) }

        private val NAMES = listOf(
            "stardict-dictd_www.dict.org_gcide-2.4.2", "stardict-dictd-web1913-2.4.2",
            "stardict-dictd_www.dict.org_wn-2.4.2", "stardict-dictd-moby-thesaurus-2.4.2",
            "stardict-dictd_www.dict.org_foldoc-2.4.2", "stardict-dictd-jargon-2.4.2",
            "stardict-dictd-easton-2.4.2", "stardict-dictd_www.dict.org_devils-2.4.2",
        )

        /** The word list, as dictd sets out Webster's entries. */
        val WORDS = mapOf(
            "House" to """
House \House\ (hous), n.; pl. {Houses} (houz"[e^]z). [OE. hous,
   AS. h[=u]s.]
   1. A structure intended or used as a habitation or shelter;
      especially, a dwelling place for man.
      [1913 Webster]

            Houses are built to live in; not to look on.
                                                  --Bacon.
      [1913 Webster]

   2. (Zo["o]l.) A shell or case serving as a home.
      (a) The shell of a snail.
      (b) The case of a caddis worm.
      [1913 Webster]

   {House of God}, a church.
            """,
            "Run" to """
Run \Run\ (r[u^]n), v. i. [imp. {Ran} (r[a^]n) or {Run}; p. p.
   {Run}; p. pr. & vb. n. {Running}.] [OE. rinnen, rennen.]
   1. To move swiftly, with quick steps.
      [1913 Webster]
            """,
            "Study" to """
Study \Stud"y\, v. i. [imp. & p. p. {Studied}; p. pr. & vb. n.
   {Studying}.] [OE. studien, OF. estudier.]
   1. To fix the mind closely upon a subject; to muse.
      [1913 Webster]
            """,
        ).mapValues { it.value.trimIndent() }
    }
}
