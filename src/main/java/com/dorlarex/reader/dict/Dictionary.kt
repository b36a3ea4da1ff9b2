package com.dorlarex.reader.dict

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
