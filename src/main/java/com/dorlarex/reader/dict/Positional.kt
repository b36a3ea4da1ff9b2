package com.dorlarex.reader.dict

import java.io.Closeable
import java.io.IOException

/**
 * Reading at absolute positions, whatever holds the bytes.
 */
internal interface Positional : Closeable {
    /** Reads up to [len] bytes at [pos] into [buf] at [off] and returns how many were read. */
    fun read(pos: Long, buf: ByteArray, off: Int, len: Int): Int

    /** Exactly [len] bytes at [pos], or an IOException saying where the file ended. */
    fun readFully(pos: Long, len: Int): ByteArray {
        val buf = ByteArray(len)
        var got = 0
        while (got < len) {
            val n = read(pos + got, buf, got, len - got)
            if (n < 0) throw IOException("the file ends at ${pos + got}, before ${pos + len}")
            got += n
        }
        return buf
    }
}
