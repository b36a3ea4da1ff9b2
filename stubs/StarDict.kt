// Stand-in helper, not part of the app: writes a StarDict dictionary (.ifo, .idx, .dict.dz) from a
// word list, the way dictzip compresses it, for the dictionary download stand-in and for tests.
package stubs

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.CRC32
import java.util.zip.Deflater

object StarDict {
    /** Writes [base].ifo, .idx and .dict.dz into [dir]; [words] maps each headword to its text. */
    fun write(dir: File, base: String, bookname: String, words: Map<String, String>, chunk: Int = 4096) {
        dir.mkdirs()
        // The .idx is sorted the way the reader binary-searches it: letters folded, then exact.
        val sorted = words.keys.sortedWith(compareBy<String>({ it.lowercase() }, { it }))
        val text = ByteArrayOutputStream()
        val idx = ByteArrayOutputStream()
        for (w in sorted) {
            val def = words.getValue(w).toByteArray()
            idx.write(w.toByteArray()); idx.write(0)
            idx.write(be32(text.size())); idx.write(be32(def.size))
            text.write(def)
        }
        File(dir, "$base.idx").writeBytes(idx.toByteArray())
        File(dir, "$base.dict.dz").writeBytes(dictzip(text.toByteArray(), chunk))
        File(dir, "$base.ifo").writeText(
            "StarDict's dict ifo file\nversion=2.4.2\nwordcount=${sorted.size}\n" +
            "idxfilesize=${idx.size()}\nbookname=$bookname\nsametypesequence=m\n")
    }

    /**
     * gzip whose extra field holds dictzip's "RA" subfield: the text is deflated in [chunk]-byte
     * pieces, each ended by a full flush so it inflates on its own, and the field lists their sizes.
     */
    fun dictzip(data: ByteArray, chunk: Int): ByteArray {
        val deflater = Deflater(Deflater.DEFAULT_COMPRESSION, true)
        val sizes = ArrayList<Int>()
        val body = ByteArrayOutputStream()
        val buf = ByteArray(chunk * 2 + 64)
        var at = 0
        while (at < data.size) {
            val n = minOf(chunk, data.size - at)
            deflater.setInput(data, at, n)
            at += n
            if (at == data.size) deflater.finish()
            var size = 0
            while (true) {
                val k = deflater.deflate(buf, 0, buf.size, if (at == data.size) Deflater.NO_FLUSH else Deflater.FULL_FLUSH)
                body.write(buf, 0, k); size += k
                if (if (at == data.size) deflater.finished() else k < buf.size) break
            }
            sizes += size
        }
        deflater.end()
        val extra = ByteArrayOutputStream()
        extra.write('R'.code); extra.write('A'.code); extra.write(le16(6 + 2 * sizes.size))
        extra.write(le16(1)); extra.write(le16(chunk)); extra.write(le16(sizes.size))
        sizes.forEach { extra.write(le16(it)) }
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x1f, 0x8b.toByte(), 8, 4, 0, 0, 0, 0, 0, 3))
        out.write(le16(extra.size())); out.write(extra.toByteArray())
        out.write(body.toByteArray())
        val crc = CRC32().apply { update(data) }.value
        out.write(le32(crc.toInt())); out.write(le32(data.size))
        return out.toByteArray()
    }

    private fun be32(v: Int) = byteArrayOf((v ushr 24).toByte(), (v ushr 16).toByte(), (v ushr 8).toByte(), v.toByte())
    private fun le32(v: Int) = be32(v).reversedArray()
    private fun le16(v: Int) = byteArrayOf(v.toByte(), (v ushr 8).toByte())
}
