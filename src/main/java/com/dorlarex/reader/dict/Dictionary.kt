package com.dorlarex.reader.dict

import android.content.Context
import android.net.Uri
import android.text.Html
import androidx.documentfile.provider.DocumentFile
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import java.util.zip.DataFormatException
import java.util.zip.GZIPInputStream
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream
import org.json.JSONException
import org.json.JSONObject

/**
 * Where each entry starts in the `.idx`: a NUL-terminated word followed by 8 more bytes.
 */
internal fun wordStarts(idx: ByteArray): IntArray {
    var count = 0
    var starts = IntArray(1024)
    var i = 0
    while (i < idx.size) {
        var j = i
        while (j < idx.size && idx[j] != 0.toByte()) j++
        if (j + 8 >= idx.size) break
        if (count == starts.size) starts = starts.copyOf(count * 2)
        starts[count++] = i
        i = j + 1 + 8
    }
    return starts.copyOf(count)
}

/** Index of the NUL that ends the word at `idx[start]`. */
internal fun wordEnd(idx: ByteArray, start: Int): Int {
    var j = start
    while (idx[j] != 0.toByte()) j++
    return j
}

/**
 * Compares the word at `idx[start]` with [key]: by byte with ASCII letters folded to lower case,
 * and on a tie by the exact bytes. A zero byte stands for the end of the word it compares, so
 * the shorter word is smaller.
 */
internal fun compareStar(idx: ByteArray, start: Int, key: ByteArray): Int {
    var i = start
    var j = 0
    while (true) {
        val a = idx[i].toInt() and 0xff
        val b = if (j < key.size) key[j].toInt() and 0xff else 0
        val d = fold(a) - fold(b)
        if (d != 0) return d
        if (a == 0) break
        i++
        j++
    }
    var k = start
    var m = 0
    while (true) {
        val a = idx[k].toInt() and 0xff
        val b = if (m < key.size) key[m].toInt() and 0xff else 0
        if (a != b) return a - b
        if (a == 0) return 0
        k++
        m++
    }
}

private fun fold(c: Int): Int = if (c in 'A'.code..'Z'.code) c + 32 else c

/**
 * Dictionaries on this device, read in place:
 *
 * - [lookup]: offline StarDict lookup over a folder -- the .idx is read once
 *   into memory and binary-searched, and the definition is read from the
 *   .dict or .dict.dz. An entry that is only a "See {word}" pointer is
 *   followed to the real article.
 * - online: Wiktionary's API for words the offline dictionaries don't have.
 */
class Dictionary(context: Context) {

    private val context = context.applicationContext

    /** True if the folder holds at least one readable dictionary. */
    fun available(dirUri: String): Boolean =
        dirUri.isNotBlank() && load(dirUri).isNotEmpty()

    /** Offline dictionaries in a folder given as a tree URI or an absolute path,
     *  cached. A dictionary is an .ifo plus a .idx AND (.dict or .dict.dz);
     *  ones with 64-bit index offsets are skipped. */
    private fun load(dirUri: String): List<Dict> {
        synchronized(Dictionary::class.java) {
            cache[dirUri]?.let { return it }
            val found = ArrayList<Dict>()
            try {
                val dir = if (dirUri.startsWith("/")) DocumentFile.fromFile(File(dirUri))
                else DocumentFile.fromTreeUri(context, Uri.parse(dirUri))
                val files = dir?.listFiles()?.filter { it.isFile } ?: emptyList()
                for (ifo in files.filter { it.name?.endsWith(".ifo") == true }) {
                    val base = ifo.name!!.removeSuffix(".ifo")
                    val idx = files.firstOrNull { it.name == "$base.idx" } ?: continue
                    val dictFile = files.firstOrNull { it.name == "$base.dict" }
                        ?: files.firstOrNull { it.name == "$base.dict.dz" } ?: continue
                    val info = String(read(ifo), Charsets.UTF_8)
                    val name = Regex("bookname=(.*)").find(info)?.groupValues?.get(1)?.trim() ?: base
                    if (Regex("idxoffsetbits=64").containsMatchIn(info)) continue
                    val idxBytes = try { read(idx) } catch (e: OutOfMemoryError) { continue }
                    val starts = wordStarts(idxBytes)
                    found.add(Dict(name, idxBytes, starts, dictFile, dictFile.name!!.endsWith(".dz")))
                }
            } catch (e: Exception) {
                // An unreadable folder counts as holding no dictionaries.
            }
            cache[dirUri] = found
            return found
        }
    }

    /** One definition found: the dictionary's name, the headword and its text. */
    class Entry(val dictName: String, val word: String, val definition: String)

    /** Every source scanned: each installed offline folder, then the user's
     *  custom folder when one is set. */
    fun sources(userDir: String): List<String> = buildList {
        File(context.filesDir, "dict").listFiles()                 // offline installs
            ?.filter { it.isDirectory }
            ?.sortedBy { it.name }
            ?.forEach { add(it.absolutePath) }
        if (userDir.isNotBlank()) add(userDir)                     // custom folder, if set
    }

    fun lookupAll(userDir: String, word: String): List<Entry> =
        buildList {
            for (src in sources(userDir)) {
                val hits = try { lookup(src, word) } catch (e: Exception) { emptyList() }
                addAll(hits)
            }
        }

    fun lookup(dirUri: String, word: String): List<Entry> {
        val w = word.trim().trim('.', ',', ';', ':', '!', '?', '"', '\'', '(', ')', '[', ']')
        if (w.isEmpty()) return emptyList()
        val out = ArrayList<Entry>()
        val candidates = Inflect.candidates(w)
        for (dict in load(dirUri)) {
            for (c in candidates) {
                // Offline dictionaries are case-sensitive; word forms are lowercase
                // in running text, so try Title Case first.
                val titleWord = if (c.isNotEmpty()) c[0].toString().uppercase(Locale.ROOT) + c.substring(1) else c
                val variants = listOf(titleWord, c, c.lowercase(Locale.ROOT), c.uppercase(Locale.ROOT)).distinct()
                // Keep every article found for this candidate together:
                // dictionaries may contain both a headword entry and a form-of entry.
                // A failed byte fetch is skipped.
                val baseHits = ArrayList<Pair<String, String>>()  // (word, def)
                for (v in variants) {
                    val i = find(dict, v) ?: continue
                    val def = definition(dict, i) ?: continue
                    baseHits += word(dict, i) to def
                }
                if (baseHits.isNotEmpty()) {
                        // Prefer the articles whose headword is the candidate itself;
                        // otherwise keep the first one found.
                        var kept = baseHits.filter {
                            headword(it.second).equals(c, ignoreCase = true)
                        }
                        if (kept.isEmpty()) kept = listOf(baseHits[0])
                        for ((entryWord, rawDef) in kept) {
                            // An article that only points at another word ("See {stem}")
                            // is replaced by that word's article when it can be found.
                            val stem = sendsTo(rawDef)
                            var real: Pair<String, String>? = null
                            if (stem != null) {
                                val t = if (stem.isNotEmpty()) stem[0].toString().uppercase(Locale.ROOT) + stem.substring(1) else stem
                                for (sv in listOf(stem, t, stem.lowercase(Locale.ROOT)).distinct()) {
                                    val si = find(dict, sv) ?: continue
                                    val sd = definition(dict, si) ?: continue
                                    real = word(dict, si) to sd; break
                                }
                            }
                            // Use the stem's article unless it is only a pointer too;
                            // otherwise keep the original article.
                            out += if (real != null && sendsTo(real.second) == null) {
                                Entry(dict.name, real.first, real.second)
                            } else {
                                Entry(dict.name, entryWord, rawDef)
                            }
                        }
                        break   // this dictionary answered this candidate; don't try the next
                }
            }
        }
        return out
    }

    /**
     * A one-relation definition -- when the whole entry (or every POS
     * article) is a single "See {stem}" line -- returns stem; anything
     * else null. Accent marks like "[ˈs]" are removed from the stem.
     */
    internal fun sendsTo(def: String): String? {
        val articles = def.split(ARTICLE_BREAK).filter { it.isNotBlank() }
        var target: String? = null
        for (article in articles) {
            val lines = article.trim().lines().drop(1)      // drop the POS header
                .map { it.trim() }
                .filterNot { it.matches(SOURCE_NOTE) }
            val body = lines.joinToString(" ").trim()
            val t = SEE_ONLY.matchEntire(body)?.groupValues?.get(1) ?: return null
            when {
                target == null  -> target = t
                target != t     -> return null
            }
        }
        return target?.replace(ACCENT_MARK, "$1")?.trim()?.ifEmpty { null }
    }

    fun any(userDir: String): Boolean = sources(userDir).any {
        try { load(it).isNotEmpty() } catch (e: Exception) { false }
    }

    // ---- the headword on an article's first line ----
    private fun headword(def: String): String {
        val line = def.lineSequence().firstOrNull() ?: return ""
        return line.substringBefore('\\').substringBefore(',').substringBefore(" (").trim()
    }

    // ---- .idx scan ----

    private fun find(dict: Dict, w: String): Int? {
        val target = w.toByteArray(Charsets.UTF_8)
        var lo = 0
        var hi = dict.starts.size - 1
        while (lo <= hi) {
            val mid = (lo + hi) ushr 1
            val c = compareStar(dict.idx, dict.starts[mid], target)
            when {
                c == 0 -> return mid
                c < 0  -> lo = mid + 1
                else   -> hi = mid - 1
            }
        }
        return null
    }

    /** The headword at word index i, decoded as UTF-8. */
    private fun word(dict: Dict, i: Int): String {
        val s = dict.starts[i]; val e = wordEnd(dict.idx, s)
        return String(dict.idx, s, e - s, Charsets.UTF_8)
    }

    private fun definition(dict: Dict, i: Int): String? {
        val e = wordEnd(dict.idx, dict.starts[i])            // the word's NUL terminator
        val off = be32(dict.idx, e + 1).toLong() and 0xFFFFFFFFL
        val size = be32(dict.idx, e + 5)
        if (size <= 0) return null
        val raw = try { bytesAt(dict, off, size) } catch (e: Exception) { return null } ?: return null
        return String(raw, Charsets.UTF_8)
            .replace(Regex("<br ?/?>", RegexOption.IGNORE_CASE), "\n")   // keep breaks as lines
            .replace(Regex("<[^>]+>"), "")                               // drop the rest
            .replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")
            .trim()
    }

    // ---- .dict access ----

    /** An opened dictionary: its .idx bytes, the start of each word in them,
     *  and the .dict or .dict.dz file holding the definitions. */
    private class Dict(
        val name: String,
        val idx: ByteArray,
        val starts: IntArray,
        val dictFile: DocumentFile,
        val compressed: Boolean,
    ) {
        @Volatile var zip: DictZip? = null
        @Volatile var plainGzip: Boolean = false
    }

    /** Read [size] decompressed/raw bytes at [off]: random access through
     *  [DictZip] when possible, else a forward-only stream. */
    @Throws(IOException::class, DataFormatException::class)
    private fun bytesAt(dict: Dict, off: Long, size: Int): ByteArray? {
        if (!dict.plainGzip) {
            try {
                positional(dict.dictFile).use { p ->
                    if (!dict.compressed) return p.readFully(off, size)
                    val z = dict.zip ?: DictZip.open(p)?.also { dict.zip = it }
                    if (z != null) return z.read(p, off, size)
                    dict.plainGzip = true
                }
            } catch (e: IOException) {
                // Fall back to reading the file as a stream.
            }
        }
        return streamedAt(dict, off, size)
    }

    @Throws(IOException::class)
    private fun streamedAt(dict: Dict, off: Long, size: Int): ByteArray? {
        val raw = context.contentResolver.openInputStream(dict.dictFile.uri) ?: return null
        raw.use { ris ->
            val base = ris as? BufferedInputStream ?: BufferedInputStream(ris, 64 * 1024)
            val input: InputStream = if (dict.compressed) GZIPInputStream(base, 65536) else base
            input.use { s ->
                var toSkip = off
                while (toSkip > 0) { val n = s.skip(toSkip); if (n <= 0) return null; toSkip -= n }
                val buf = ByteArray(size)
                var filled = 0
                while (filled < size) {
                    val n = s.read(buf, filled, size - filled)
                    if (n < 0) return null
                    filled += n
                }
                return buf
            }
        }
    }

    @Throws(IOException::class)
    private fun positional(f: DocumentFile): Positional {
        val uri = f.uri
        if (uri.scheme == "file") return FilePositional(File(uri.path!!))
        val pfd = context.contentResolver.openFileDescriptor(uri, "r")
            ?: throw IOException("could not be opened")
        return ChannelPositional(FileInputStream(pfd.fileDescriptor).channel, pfd)
    }

    // ---- IO helpers ----
    @Throws(FileNotFoundException::class)
    private fun read(f: DocumentFile): ByteArray =
        context.contentResolver.openInputStream(f.uri)!!.use { readAll(it) }
    private fun readAll(i: InputStream): ByteArray {
        val out = ByteArrayOutputStream()
        i.copyTo(out, 65536)
        return out.toByteArray()
    }
    private fun be32(b: ByteArray, p: Int) =
        ((b[p].toInt() and 0xFF) shl 24) or ((b[p + 1].toInt() and 0xFF) shl 16) or
        ((b[p + 2].toInt() and 0xFF) shl 8) or (b[p + 3].toInt() and 0xFF)

    companion object {
        private val cache = HashMap<String, List<Dict>>()
        private val ARTICLE_BREAK = Regex("\\n\\s*\\n")
        private val SOURCE_NOTE = Regex("^\\[[^\\]]*\\]$")
        private val SEE_ONLY = Regex("""^See (?:also )?\{([^}]+)\}[^{}]*$""")
        private val ACCENT_MARK = Regex("""\[\W?([A-Za-z])\]""")

        val OFFERS = listOf(
            Offer("gcide", "GNU Collaborative Dictionary",
                "Webster's 1913 revised and extended by GNU. The broadest free English dictionary.",
                "http://download.huzheng.org/dict.org/stardict-dictd_www.dict.org_gcide-2.4.2.tar.bz2", 35_473_859L),
            Offer("web1913", "Webster's 1913",
                "The classic unabridged Webster, public domain.",
                "http://download.huzheng.org/dict.org/stardict-dictd-web1913-2.4.2.tar.bz2", 28_773_233L),
            Offer("wordnet", "WordNet 3.0",
                "Princeton's lexical database: concise senses and synonyms.",
                "http://download.huzheng.org/dict.org/stardict-dictd_www.dict.org_wn-2.4.2.tar.bz2", 10_682_037L),
            Offer("moby", "Moby Thesaurus",
                "Synonyms, public domain.",
                "http://download.huzheng.org/dict.org/stardict-dictd-moby-thesaurus-2.4.2.tar.bz2", 11_080_082L),
            Offer("foldoc", "FOLDOC",
                "Free On-line Dictionary of Computing.",
                "http://download.huzheng.org/dict.org/stardict-dictd_www.dict.org_foldoc-2.4.2.tar.bz2", 2_333_922L),
            Offer("jargon", "The Jargon File",
                "Hacker slang, 4.4.7.",
                "http://download.huzheng.org/dict.org/stardict-dictd-jargon-2.4.2.tar.bz2", 668_512L),
            Offer("easton", "Easton's Bible Dictionary",
                "1897, public domain.",
                "http://download.huzheng.org/dict.org/stardict-dictd-easton-2.4.2.tar.bz2", 1_041_934L),
            Offer("devils", "The Devil's Dictionary",
                "Ambrose Bierce, 1911.",
                "http://download.huzheng.org/dict.org/stardict-dictd_www.dict.org_devils-2.4.2.tar.bz2", 177_420L),
        )

        /** Installs in progress in this process, keyed by offer key. */
        private val running = HashMap<String, Progress>()
        /** The failure of each key's most recent install, until [takeFailure]
         *  takes it. */
        private val failures = HashMap<String, String>()

        /** Drops the cached dictionaries so the folders are scanned again. */
        fun forget() {
            synchronized(Dictionary::class.java) {
                cache.clear()
            }
        }

        // ---- Online fallback -------------------------------------------------
        // Wiktionary's REST definition API: structured (en array keyed by part of
        // speech), no key, and each definition is Html-stripped to plain text.
        @Throws(IOException::class, JSONException::class)
        fun online(word: String): List<Entry> {
            val w = word.lowercase(Locale.ROOT)
            val url = "https://en.wiktionary.org/api/rest_v1/page/definition/" +
                URLEncoder.encode(w, "UTF-8")
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000; readTimeout = 12000
                setRequestProperty("User-Agent", "BookedReader/0.2 (e-ink reader)")
                setRequestProperty("Accept", "application/json")
            }
            try {
                if (conn.responseCode == 404) return emptyList()   // no such entry
                if (conn.responseCode !in 200..299) throw IOException("HTTP ${conn.responseCode}")
                val body = conn.inputStream.bufferedReader().readText()
                val root = JSONObject(body)
                val en = root.optJSONArray("en") ?: return emptyList()
                val sb = StringBuilder()
                for (i in 0 until en.length()) {
                    val block = en.getJSONObject(i)
                    val pos = block.optString("partOfSpeech")
                    sb.append(pos).append('\n')
                    val defs = block.optJSONArray("definitions") ?: continue
                    var n = 0
                    for (j in 0 until defs.length()) {
                        val d = strip(defs.getJSONObject(j).optString("definition"))
                        if (d.isNotBlank()) { n++; sb.append("  ").append(n).append(". ").append(d).append('\n') }
                    }
                    sb.append('\n')
                }
                return if (sb.isBlank()) emptyList() else listOf(Entry("Wiktionary", word, sb.toString().trim()))
            } finally {
                conn.disconnect()
            }
        }

        /** The message when no dictionary had the word. [unreachable] means
         *  the online attempt failed. */
        fun notFound(hasLocal: Boolean, unreachable: Boolean): String = when {
            hasLocal && unreachable ->
                "Not in the dictionaries on this device. With Wi-Fi, Wiktionary is asked too."
            unreachable ->
                "No dictionary on this device, and Wiktionary could not be reached. " +
                "Download a dictionary to look words up offline."
            else -> "Not found."
        }

        /** Strip HTML from a Wiktionary definition into plain single-spaced text. */
        private fun strip(html: String): String =
            Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT)
                .toString().replace(Regex("\\s+"), " ").trim()

        fun installDir(ctx: Context, key: String): File =
            File(File(ctx.filesDir, "dict"), key)

        /** Completed downloads only: the <key>/ folder holds a .ifo. The .part
         *  staging dir never counts as installed. */
        fun installed(ctx: Context, key: String): Boolean =
            installDir(ctx, key).listFiles()?.any { it.name.endsWith(".ifo") } ?: false

        private fun partDir(ctx: Context, key: String): File =
            File(File(ctx.filesDir, "dict.part"), key)

        fun progress(key: String): Progress? = synchronized(running) { running[key] }

        fun anyInstalling(): Boolean = synchronized(running) { running.isNotEmpty() }

        fun takeFailure(key: String): String? = synchronized(running) { failures.remove(key) }

        /** Starts installing [o] on a background thread; false if it is
         *  already being installed. */
        fun startInstall(ctx: Context, o: Offer): Boolean {
            val app = ctx.applicationContext
            val progress = synchronized(running) {
                if (running.containsKey(o.key)) return false
                failures.remove(o.key)
                Progress(0L, o.bytes).also { running[o.key] = it }
            }
            Thread {
                val failure = try {
                    install(app, o) { done, total ->
                        progress.done = done
                        if (total > 0L) progress.total = total
                    }
                    null
                } catch (e: Exception) {
                    e.message ?: e.javaClass.simpleName
                }
                synchronized(running) {
                    running.remove(o.key)
                    if (failure != null) failures[o.key] = failure
                }
            }.start()
            return true
        }

        // Install an offer under filesDir/dict/<key>/: download, unpack the
        // .ifo/.idx/.dict/.dict.dz/.syn files, then replace any earlier install.
        // progress(bytesRead, contentLength). Throws on failure; the archive
        // and the staging folder are always removed.
        @Throws(IOException::class)
        fun install(ctx: Context, o: Offer, progress: (Long, Long) -> Unit) {
            val dir = installDir(ctx, o.key)
            val part = partDir(ctx, o.key)
            val archive = File(ctx.cacheDir, "${o.key}.tar.bz2")
            try {
                part.deleteRecursively()
                part.mkdirs()
                val conn = (URL(o.url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15000; readTimeout = 60000
                    setRequestProperty("User-Agent", "BookedReader/0.2")
                }
                try {
                    if (conn.responseCode !in 200..299) throw IOException("HTTP ${conn.responseCode}")
                    val total = conn.contentLengthLong
                    conn.inputStream.use { input ->
                        FileOutputStream(archive).use { out ->
                            val buf = ByteArray(65536)
                            var done = 0L
                            while (true) {
                                val n = input.read(buf)
                                if (n <= 0) break
                                out.write(buf, 0, n)
                                done += n
                                progress(done, total)
                            }
                        }
                    }
                } finally {
                    conn.disconnect()
                }
                unpack(archive, part)
                if (!whole(part)) throw IOException("the archive held no dictionary files")
                synchronized(Dictionary::class.java) {
                    dir.deleteRecursively()
                    dir.parentFile?.mkdirs()
                    if (!part.renameTo(dir)) throw IOException("could not be put in place")
                    cache.clear()
                }
            } finally {
                archive.delete()
                part.deleteRecursively()
            }
        }

        /** Extracts the dictionary files of a .tar.bz2 flat into [dir]. */
        @Throws(IOException::class)
        internal fun unpack(tar: File, dir: File) {
            FileInputStream(tar).buffered().use { raw ->
                TarArchiveInputStream(BZip2CompressorInputStream(raw)).use { tarIn ->
                    var entry = tarIn.nextEntry
                    while (entry != null) {
                        val name = entry.name.substringAfterLast('/')
                        if (!entry.isDirectory && (name.endsWith(".ifo") || name.endsWith(".idx") ||
                                name.endsWith(".dict") || name.endsWith(".dict.dz") || name.endsWith(".syn"))) {
                            FileOutputStream(File(dir, name)).use { tarIn.copyTo(it) }
                        }
                        entry = tarIn.nextEntry
                    }
                }
            }
        }

        /** True if [dir] holds at least one complete dictionary. */
        internal fun whole(dir: File): Boolean {
            val names = dir.list()?.toSet() ?: return false
            return names.filter { it.endsWith(".ifo") }.any {
                val base = it.removeSuffix(".ifo")
                "$base.idx" in names && ("$base.dict" in names || "$base.dict.dz" in names)
            }
        }

        fun remove(ctx: Context, key: String) {
            // Delete under the lock load() holds, and drop the cache.
            synchronized(Dictionary::class.java) {
                installDir(ctx, key).deleteRecursively()
                cache.clear()
            }
        }

        /** Sweeps download leftovers -- .part folders and cached .tar.bz2
         *  archives -- when no install is running in this process. */
        fun clearLeftovers(ctx: Context) = synchronized(running) {
            if (running.isEmpty()) {
                File(ctx.filesDir, "dict.part").deleteRecursively()
                OFFERS.forEach { File(ctx.cacheDir, "${it.key}.tar.bz2").delete() }
            }
        }

        /** A dictionary offered for download; [bytes] is the expected download
         *  size until the server reports one. */
        class Offer(
            val key: String, val name: String, val about: String,
            val url: String, val bytes: Long,
        )

        /** Live progress of one install. */
        class Progress(done: Long, total: Long) {
            @Volatile var done: Long = done        // bytes downloaded so far
            @Volatile var total: Long = total      // expected download size
        }
    }
}
