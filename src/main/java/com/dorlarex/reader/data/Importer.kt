package com.dorlarex.reader.data

import android.content.Context
import android.net.Uri
import java.io.File

/** Placeholder with the members ShelfImports calls, until the Importer lands; it imports nothing. */
class Importer(ctx: Context, db: Db) {
    class Found(val uri: Uri, val address: String, val key: String, val size: Long)

    sealed class Result {
        class Added(val id: Long) : Result()
        class Exists(val id: Long) : Result()
        class Skipped(val name: String, val why: String) : Result()
        class Failed(val name: String, val why: String) : Result()
    }

    fun importUri(uri: Uri): Result = Result.Failed(uri.toString(), "not yet")
    fun importFile(f: File, displayName: String = f.name, source: String = ""): Result = Result.Failed(f.name, "not yet")
    fun scanTree(tree: Uri, each: (Found, Result) -> Unit, stop: () -> Boolean) {}
    fun walkTree(tree: Uri, each: (Found) -> Unit, stop: () -> Boolean) {}
    fun has(uri: Uri): Boolean = false
    fun print(uri: Uri): String? = null

    companion object {
        fun canonical(uri: Uri): Uri = uri
    }
}
