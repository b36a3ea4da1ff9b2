package com.dorlarex.reader.dict

import java.io.IOException
import java.util.zip.Inflater

/**
 * dictzip opens through the gzip header's random-access extra field: the text is compressed in
 * chunks that each inflate on their own, so [read] pulls only the chunks a span covers out of a
 * whole dictionary.
 */
internal class DictZip private constructor(
    val chunkLength: Int,
    /** `starts[i]` is where chunk `i`'s compressed bytes begin; the last is where the data ends. */
    private val starts: LongArray,
) {
    val chunks: Int get() = starts.size - 1

    /**
     * `length` bytes of the inflated text at `offset`.
     */
    fun read(src: Positional, offset: Long, length: Int): ByteArray {
        if (length <= 0) return ByteArray(0)
        val first = (offset / chunkLength).toInt()
        val last = ((offset + length - 1) / chunkLength).toInt()
        if (offset < 0 || last >= chunks) {
            throw IOException("bytes $offset..${offset + length} are past the dictionary's end")
        }
        val window = ByteArray((last - first + 1) * chunkLength)
        val inflater = Inflater(true)
        var filled = 0
        try {
            for (i in first..last) {
                val start = starts[i]
                val bytes = src.readFully(start, (starts[i + 1] - start).toInt())
                inflater.reset()
                inflater.setInput(bytes)
                while (!inflater.finished() && !inflater.needsInput() && filled < window.size) {
                    val n = inflater.inflate(window, filled, window.size - filled)
                    if (n == 0 && inflater.needsDictionary()) {
                        throw IOException("chunk $i needs a preset dictionary")
                    }
                    filled += n
                    if (n == 0 && !inflater.needsInput() && !inflater.finished()) break
                }
                // Every chunk but the last must inflate to exactly chunkLength bytes.
                if (i < last && filled - (i - first) * chunkLength != chunkLength) {
                    throw IOException("chunk $i inflated to ${filled - (i - first) * chunkLength} bytes, not $chunkLength")
                }
            }
        } finally {
            inflater.end()
        }
        val within = (offset - first.toLong() * chunkLength).toInt()
        if (within + length > filled) {
            throw IOException("bytes $offset..${offset + length} are past the dictionary's end")
        }
        return window.copyOfRange(within, within + length)
    }

    companion object {
        // gzip header flags.
        private const val FHCRC = 2
        private const val FEXTRA = 4
        private const val FNAME = 8
        private const val FCOMMENT = 16

        /** null when the file is too short, or is gzip without a usable random-access field. */
        fun open(src: Positional): DictZip? {
            val head = ByteArray(12)
            if (src.read(0, head, 0, 10) < 10) return null
            if (u8(head, 0) != 0x1f || u8(head, 1) != 0x8b || u8(head, 2) != 8) {
                throw IOException("not a gzip file")
            }
            val flags = u8(head, 3)
            if (flags and FEXTRA == 0) return null

            val xlen = u16(src.readFully(10, 2), 0)
            val extra = src.readFully(12, xlen)
            var chunkLength = 0
            var sizes: IntArray? = null
            var i = 0
            while (i + 4 <= xlen) {
                val si1 = u8(extra, i)
                val si2 = u8(extra, i + 1)
                val len = u16(extra, i + 2)
                if (i + 4 + len > xlen) break
                // "RA": the random-access subfield; other subfields are skipped.
                if (si1 == 0x52 && si2 == 0x41 && len >= 6) {
                    chunkLength = u16(extra, i + 6)
                    val chunks = u16(extra, i + 8)
                    if (6 + chunks * 2 <= len) {
                        sizes = IntArray(chunks) { u16(extra, i + 10 + it * 2) }
                    }
                }
                i += 4 + len
            }
            if (sizes == null || chunkLength <= 0) return null

            var pos = 12L + xlen
            if (flags and FNAME != 0) pos = skipZeroTerminated(src, pos)
            if (flags and FCOMMENT != 0) pos = skipZeroTerminated(src, pos)
            if (flags and FHCRC != 0) pos += 2

            val starts = LongArray(sizes.size + 1)
            starts[0] = pos
            for (c in sizes.indices) starts[c + 1] = starts[c] + sizes[c]
            return DictZip(chunkLength, starts)
        }

        private fun skipZeroTerminated(src: Positional, from: Long): Long {
            val buf = ByteArray(256)
            var pos = from
            while (true) {
                val n = src.read(pos, buf, 0, buf.size)
                if (n <= 0) throw IOException("the gzip header does not end")
                for (k in 0 until n) if (buf[k].toInt() == 0) return pos + k + 1
                pos += n
            }
        }

        private fun u8(b: ByteArray, i: Int): Int = b[i].toInt() and 0xff
        private fun u16(b: ByteArray, i: Int): Int = u8(b, i) or (u8(b, i + 1) shl 8)
    }
}
