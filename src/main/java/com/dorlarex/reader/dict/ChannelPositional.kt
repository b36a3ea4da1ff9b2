package com.dorlarex.reader.dict

import java.io.Closeable
import java.nio.ByteBuffer
import java.nio.channels.FileChannel

/**
 * Reads positionally through a [FileChannel]; closing it closes [owner] as well.
 */
internal class ChannelPositional(
    private val ch: FileChannel,
    private val owner: Closeable,
) : Positional {

    override fun read(pos: Long, buf: ByteArray, off: Int, len: Int): Int =
        ch.read(ByteBuffer.wrap(buf, off, len), pos)

    override fun close() { ch.close(); owner.close() }
}
