package com.dorlarex.reader.data

import android.content.ContentResolver
import android.content.ContentUris
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import java.io.File

/**
 * Persistable SAF grants: taking and releasing them, and deleting the documents they cover,
 * either directly by path or through their provider.
 */
object Grants {

    private const val RW =
        Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION

    private val MEDIA_KINDS = setOf("image", "video", "audio", "document")

    /**
     * Take a read+write persistable grant, falling back to read-only where the source only offers read.
     * Best-effort: failures are ignored.
     */
    fun keep(cr: ContentResolver, uri: Uri) {
        try {
            cr.takePersistableUriPermission(uri, RW)
        } catch (e: Exception) {
            // Used when the read+write take throws, e.g. when the source grants only read.
            try {
                cr.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } catch (e2: Exception) {
                // no persistable grant available
            }
        }
    }

    /**
     * Release every persisted grant held exactly on [uri]. Only non-tree `content` URIs are touched;
     * a failing release is ignored.
     */
    fun release(cr: ContentResolver, uri: Uri) {
        // Tree grants are never released here, so releasing one book cannot drop access to a whole
        // folder.
        if (uri.scheme != "content" || DocumentsContract.isTreeUri(uri)) return
        // Iterates a snapshot of the grant list, so releasing entries during the loop does not
        // disturb it.
        for (held in cr.persistedUriPermissions.toList()) {
            if (held.uri != uri) continue
            // Gives back exactly the modes this grant holds, so a read-only grant is released as
            // read-only.
            val flags = (if (held.isReadPermission) Intent.FLAG_GRANT_READ_URI_PERMISSION else 0) or
                    (if (held.isWritePermission) Intent.FLAG_GRANT_WRITE_URI_PERMISSION else 0)
            try {
                cr.releasePersistableUriPermission(uri, flags)
            } catch (_: Exception) {
                // nothing to give back
            }
        }
    }

    /**
     * Delete [doc]. With all-files access and a verified local path the file is deleted directly;
     * otherwise the document is deleted through its provider, then through any writable tree grant
     * on the same authority.
     *
     * [canManage] is evaluated on every call.
     */
    fun delete(
        cr: ContentResolver,
        doc: Uri,
        size: Long,
        canManage: () -> Boolean = { Environment.isExternalStorageManager() }
    ): Boolean {
        // The raw path is tried first only with all-files access; without it, deletion always goes
        // through a provider.
        pathOf(cr, doc)?.let { path ->
            // a raw path is only deleted once it is verified to be the same file as the document
            if (canManage() && path.isFile && isTheBook(cr, doc, path, size) && path.delete()) return true
        }
        if (tryDelete(cr, doc)) return true

        // An id that cannot be parsed leaves no tree to retry through.
        val docId = try {
            DocumentsContract.getDocumentId(doc)
        } catch (e: Exception) {
            return false
        }
        for (g in cr.persistedUriPermissions) {
            val tree = g.uri
            // A writable tree grant on the same provider may cover the document even when the
            // document URI alone cannot be deleted.
            if (tree.authority != doc.authority || !g.isWritePermission ||
                !DocumentsContract.isTreeUri(tree)
            ) continue
            // For example, the document id "primary:Books/foo.cbz" is rebuilt under a granted
            // tree; the first successful delete wins.
            if (tryDelete(cr, DocumentsContract.buildDocumentUriUsingTree(tree, docId))) return true
        }
        return false
    }

    private fun tryDelete(cr: ContentResolver, uri: Uri): Boolean = try {
        DocumentsContract.deleteDocument(cr, uri)
    } catch (e: Exception) {
        false
    }

    /**
     * The file behind [uri] for `file` URIs and for documents of the external-storage, downloads and
     * media providers; null for any other shape.
     */
    fun pathOf(cr: ContentResolver, uri: Uri): File? {
        // A file URI maps straight to its path; no provider is consulted.
        if (uri.scheme == "file") return uri.path?.let(::File)
        if (uri.scheme != "content") return null
        val docId = try {
            DocumentsContract.getDocumentId(uri)
        } catch (e: Exception) {
            return null
        }
        return when (uri.authority ?: return null) {
            "com.android.externalstorage.documents" -> {
                // "primary:Books/foo.cbz" → the file itself, not a folder of the same name.
                val volume = docId.substringBefore(':')
                // An id with no part after ':' is a volume root, which maps to no file.
                val rel = docId.substringAfter(':', "")
                if (rel.isEmpty()) null else File(
                    if (volume == "primary") Environment.getExternalStorageDirectory() else File("/storage/$volume"),
                    rel,
                )
            }
            // "raw:" ids carry the path itself; others are resolved through MediaStore.
            "com.android.providers.downloads.documents",
            "com.android.providers.media.documents" -> {
                // "raw:/sdcard/Download/x.cbz" yields the file /sdcard/Download/x.cbz.
                if (docId.startsWith("raw:")) File(docId.removePrefix("raw:"))
                else mediaUri(uri)?.let { mediaPath(cr, it) }
            }
            else -> null
        }
    }

    /**
     * The MediaStore row behind a media or downloads provider document id, or null for anything that
     * is no media file.
     */
    fun mediaUri(uri: Uri): Uri? {
        if (uri.scheme != "content") return null
        val docId = try {
            DocumentsContract.getDocumentId(uri)
        } catch (e: Exception) {
            return null
        }
        // `image:27` from the media side, `msf:21` from the downloads side
        val kind = docId.substringBefore(':', "")
        // An id whose part after ':' is not a number, such as "msf:abc", has no MediaStore row.
        val row = docId.substringAfter(':', "").toLongOrNull() ?: return null
        val onMedia = when (uri.authority) {
            "com.android.providers.media.documents" -> kind in MEDIA_KINDS
            "com.android.providers.downloads.documents" -> kind == "msf"
            else -> false
        }
        if (!onMedia) return null
        // "image:27" and "msf:27" both resolve to row 27 of the external Files table.
        return ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), row)
    }

    /** Whether [f] is the file behind [doc] — by its size, or, failing that, by the provider's display name. */
    private fun isTheBook(cr: ContentResolver, doc: Uri, f: File, size: Long): Boolean =
        if (size > 0 && f.length() == size) true else displayName(cr, doc) == f.name

    /** The provider's display name for a document, or null if it cannot be read. */
    internal fun displayName(cr: ContentResolver, doc: Uri): String? =
        try {
            cr.query(doc, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { c ->
                if (c.moveToFirst()) c.getString(0) else null
            }
        } catch (e: Exception) {
            null
        }

    private fun mediaPath(cr: ContentResolver, row: Uri): File? =
        try {
            // A null or empty DATA value yields null rather than a file with an empty path.
            @Suppress("DEPRECATION")
            cr.query(row, arrayOf(MediaStore.Files.FileColumns.DATA), null, null, null)?.use { c ->
                if (c.moveToFirst()) c.getString(0)?.takeIf { it.isNotEmpty() }?.let(::File) else null
            }
        } catch (e: Exception) {
            null
        }
}
