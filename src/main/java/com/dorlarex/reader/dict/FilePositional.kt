/*
 * Implements Positional over a local file by seeking a RandomAccessFile before each read;
 * Dictionary picks it for file-scheme URIs.
 */
package com.dorlarex.reader.dict

import java.io.File
import java.io.RandomAccessFile

/** Reads positionally through a [RandomAccessFile]. */
internal class FilePositional(file: File) : Positional {
    private val f = RandomAccessFile(file, "r")

    override fun read(pos: Long, buf: ByteArray, off: Int, len: Int): Int {
        f.seek(pos)
        // Returns -1 past the end of the file, which readFully turns into an IOException.
        return f.read(buf, off, len)
    }

    override fun close() = f.close()
}
