package com.dorlarex.reader.ui

import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.widget.Toast
import com.dorlarex.reader.data.Db
import com.dorlarex.reader.data.Importer
import com.dorlarex.reader.data.Prefs
import com.dorlarex.reader.epd.InFront
import java.io.File

/**
 * Imports run here, not in the shelf. This holds everything at process scope
 * so an import runs to the end whatever the activity does, and its progress
 * line shows on whichever shelf is attached.
 *
 * Only one import runs at a time. A request that comes in while another is
 * running waits its turn. The quiet folder check gives way to a requested
 * import instead of making it wait.
 */
object ShelfImports {
    private var app: Application? = null
    private var current: Job? = null
    private val waiting = ArrayDeque<Job>()
    private val shelves = ArrayList<LibraryActivity>()
    private var lastShelf: LibraryActivity? = null
    private var checkOwed = false
    /**
     * The progress text the shelves show. It is null when nothing is reported.
     */
    var line: String? = null; private set

    val running: Boolean get() = current != null

    /** A shelf has come forward and should show what is happening. */
    fun attach(s: LibraryActivity) {
        own(s)
        // Remove then add moves the shelf to the end, so lastOrNull() gives the most recently
        // attached one.
        shelves.remove(s)
        shelves.add(s)
        lastShelf = s
    }

    fun detach(s: LibraryActivity) {
        shelves.remove(s)
        // While an import runs, keep the last shelf so the result can still be reported.
        if (current == null && lastShelf === s) lastShelf = null
        // Only a real departure. Rotation and window changes do not cancel anything.
        if (!s.isFinishing) return
        // Another shelf still attached keeps everything going. A shelf from an older Application
        // was already cut loose by own(), so its finishing must not stop the new owner's jobs.
        if (shelves.isNotEmpty() || s.application !== app) return
        // No shelf is left: stop the running import.
        current?.stopped = true
        // Tell what the waiting requests would have added instead of dropping them silently.
        if (waiting.isEmpty()) return
        // For example, two waiting picks of 1 and 2 files plus one folder give "3 files and 1
        // folder waiting their turn were not added."
        val gone = waiting.sumOf { it.files }
        val drops = waiting.sumOf { it.folders }
        waiting.clear()
        val what = listOfNotNull(
            if (gone > 0) "$gone file${if (gone == 1) "" else "s"}" else null,
            if (drops > 0) "$drops folder${if (drops == 1) "" else "s"}" else null,
        ).joinToString(" and ") + " waiting " + if (gone + drops == 1) "its turn was" else "their turn were"
        PanelClean.toast(s, "$what not added.", long = true)
    }

    fun addFiles(act: LibraryActivity, uris: List<Uri>, openWhenDone: Boolean) {
        if (uris.isEmpty()) return
        val ctx = act.applicationContext
        // Record the picked documents before they are imported.
        Prefs(ctx).docsBack(uris.map { Importer.canonical(it).toString() })
        queue(act, if (uris.size == 1) "This file comes next." else "These ${uris.size} files come next.",
              Job(uris.size, 0) { me ->
            val importer = Importer(ctx, Db.of(ctx))
            var lastId = -1L
            show(me, "Adding ${uris.size} file${if (uris.size == 1) "" else "s"}…")
            Thread {
                var added = 0
                var n = 0
                val skipped = ArrayList<String>()
                for (u in uris) {
                    n++
                    show(me, "Adding $n of ${uris.size}…")
                    when (val r = importer.importUri(u)) {
                        is Importer.Result.Added -> { added++; lastId = r.id }
                        // A book already in the library can still be opened.
                        is Importer.Result.Exists -> lastId = r.id
                        is Importer.Result.Skipped -> skipped += "${r.name}: ${r.why}"
                        is Importer.Result.Failed -> skipped += "${r.name}: ${r.why}"
                    }
                }
                // Exists also sets lastId, so a single picked book that is already shelved still
                // opens. Any skip or failure suppresses opening. For example, with three files and
                // one failed, nothing opens.
                ended(me, added, skipped, lastId.takeIf { openWhenDone && skipped.isEmpty() } ?: -1L)
            }.start()
        })
    }

    fun addFolder(act: LibraryActivity, tree: Uri) {
        val ctx = act.applicationContext
        queue(act, "This folder comes next.", Job(0, 1) { me ->
            val importer = Importer(ctx, Db.of(ctx))
            show(me, "Scanning folder…")
            Thread {
                var added = 0
                var found = 0
                val skipped = ArrayList<String>()
                val seen = ArrayList<String>()
                val prefs = Prefs(ctx)
                // This callback runs on the scan thread. show() hops to the main thread itself.
                importer.scanTree(tree, { doc, r ->
                    found++
                    seen += doc.address
                    when (r) {
                        is Importer.Result.Added -> added++
                        is Importer.Result.Skipped -> {}
                        is Importer.Result.Failed -> skipped += "${r.name}: ${r.why}"
                        // A copy of a book already in the library under another
                        // address: remember it so the folder check leaves it alone.
                        is Importer.Result.Exists -> if (!importer.has(doc.uri)) prefs.copyKnown(doc.key)
                    }
                    show(me, "Scanning… $found found, $added added")
                }, { me.stopped })
                prefs.docsBack(seen)
                ended(me, added, skipped)
            }.start()
        })
    }

    /**
     * Quietly imports new books from the folders the user chose to have
     * checked, as far as read permission on them is still held.
     */
    fun checkFolders(act: LibraryActivity) {
        own(act)
        val prefs = Prefs(act)
        // Only folders whose read permission is still granted.
        val held = act.contentResolver.persistedUriPermissions
            .filter { it.isReadPermission }.map { it.uri.toString() }.toHashSet()
        // With no readable folder left, nothing is queued and no check is owed.
        val trees = prefs.checkedFolders.filter { it.uri in held }; if (trees.isEmpty()) return
        // Not while another import runs or waits; the check is owed and runs after it.
        if (running || waiting.isNotEmpty()) { checkOwed = true; return }
        val ctx = act.applicationContext
        // The check bypasses queue(): it has nothing to say when it has to wait.
        val me = Job(0, trees.size, quiet = true) { me ->
            val importer = Importer(ctx, Db.of(ctx))
            Thread {
                var added = 0
                // A document that was being imported when the last run died is
                // marked failed so it is not tried again.
                prefs.tryingDoc?.let { prefs.docFailed(it); prefs.tryingDoc = null }
                for (t in trees) {
                    if (me.stopped) break
                    importer.walkTree(Uri.parse(t.uri), { doc ->
                        if (addNew(me, importer, prefs, doc)) added++
                    }, { me.stopped })
                }
                ended(me, added, emptyList())
            }.start()
        }
        current = me
        me.run(me)
    }

    private fun addNew(me: Job, importer: Importer, prefs: Prefs, doc: Importer.Found): Boolean {
        val key = doc.key
        // The cheap preference lookups come first, and importer.has only runs when they all pass.
        if (prefs.isRemoved(doc.address, doc.size) || key in prefs.knownCopies
                || key in prefs.failedDocs || importer.has(doc.uri)) return false
        // A removed book had this size: compare prints before deciding.
        if (prefs.removedSize(doc.size)) {
            importer.print(doc.uri)?.let { if (prefs.isRemovedPrint(doc.size, it)) {
                // Same print as a removed book: record this address as removed too.
                prefs.docRemoved(doc.address, doc.size, null); return false
            } }
        }
        show(me, "Adding new books from your folders…")
        // The key stays recorded if the import dies with the process. The next check then marks it
        // failed at the start of its thread.
        prefs.tryingDoc = key
        val r = importOne(importer, doc.uri)
        prefs.tryingDoc = null
        return when (r) {
            is Importer.Result.Added -> true
            // It is in the library, so leave it alone, the next pass must not be
            // reading it again.
            is Importer.Result.Exists -> { prefs.copyKnown(key); false }
            // Not tried again on later passes.
            is Importer.Result.Skipped -> {
                Log.i("Reader", "folder check: ${r.name}: ${r.why}"); prefs.docFailed(key); false
            }
            is Importer.Result.Failed -> {
                Log.w("Reader", "folder check: ${r.name}: ${r.why}"); prefs.docFailed(key); false
            }
        }
    }

    /** Imports the files waiting in the inbox folder, in name order. */
    fun addInbox(act: LibraryActivity) {
        own(act)
        // listFiles() gives null when the inbox folder does not exist.
        val files = File(act.filesDir, "inbox").listFiles() ?: return
        val take = files.sortedBy { it.name }
        if (take.isEmpty()) return
        // Twice into the queue would mean reading every one of them twice, and
        // the second would find them gone.
        if (current?.inbox == true || waiting.any { it.inbox }) return
        val ctx = act.applicationContext
        queue(act, "The inbox comes next.", Job(take.size, 0, inbox = true) { me ->
            val importer = Importer(ctx, Db.of(ctx))
            show(me, "Adding ${take.size} from inbox…")
            Thread {
                var added = 0
                val skipped = ArrayList<String>()
                for (f in take) {
                    Log.i("Reader", "inbox import start ${f.name} ${f.length()} B")
                    val t0 = SystemClock.elapsedRealtime()
                    val r = importer.importFile(f)
                    Log.i("Reader", "inbox import ${f.name}: ${r.javaClass.simpleName} in " +
                        "${SystemClock.elapsedRealtime() - t0} ms")
                    when (r) {
                        is Importer.Result.Added -> added++
                        // It is already here, the file going is the whole of dealing with it.
                        is Importer.Result.Exists -> {}
                        is Importer.Result.Skipped -> skipped += "${r.name}: ${r.why}"
                        is Importer.Result.Failed -> skipped += "${r.name}: ${r.why}"
                    }
                    // Either way it is dealt with now, leaving it in the inbox
                    // would bring it straight back up next time.
                    f.delete()
                }
                ended(me, added, skipped)
            }.start()
        })
    }

    // ---------- machinery ----------

    private fun queue(act: LibraryActivity, behind: String, me: Job) {
        own(act)
        current?.let {
            // The quiet job keeps current until its thread sees stopped and calls ended(). ended()
            // then starts this job from the queue. No owed check is set, so the interrupted folder
            // check only runs again when checkFolders is next called.
            if (it.quiet) {
                // The quiet folder check gives way to a requested import.
                it.stopped = true; waiting.addLast(me); return
            }
            waiting.addLast(me)
            PanelClean.toast(act, "Still adding the last books. $behind")
            return
        }
        current = me
        me.run(me)
    }

    private fun show(me: Job, text: String) = onMain {
        // Ignore jobs that are no longer current.
        if (current !== me) return@onMain
        line = text
        for (s in shelves) s.showImportLine()
    }

    private fun ended(me: Job, added: Int, problems: List<String>, openId: Long = -1L) = onMain {
        // A stale job must not clear current or start the next waiting job, since that queue now
        // belongs to someone else.
        if (current !== me) return@onMain
        // The quiet check only sets a line once it tries a document. When it added nothing,
        // shelves are refreshed so the now-null line disappears rather than staying stale.
        val wasVisible = line != null
        current = null; line = null
        val here = shelves.filter { !it.isFinishing && !it.isDestroyed }
        val s = here.lastOrNull()
        if (me.quiet) {
            // The folder check only speaks up when it found something.
            if (added > 0) {
                for (x in here) x.importEnded()
                here.lastOrNull { InFront.resumed(it) }
                    ?.let { PanelClean.toast(it, "Added $added new book${if (added == 1) "" else "s"} " +
                    "from your folders") }
            } else if (wasVisible) for (x in here) x.showImportLine()
        } else {
            // Every live shelf is told, not just the frontmost one.
            for (x in here) x.importEnded(); (s ?: lastShelf)?.let { report(it, added, problems) }
        }
        // Open the book when the caller asked for it.
        s?.takeIf { openId >= 0 }?.let { ReaderActivity.open(it, openId) }
        // The next request starts only after this one is reported, so results never interleave.
        waiting.removeFirstOrNull()?.let { current = it; it.run(it) }
        // A folder check that was put off runs now.
        if (current == null && checkOwed) { checkOwed = false; s?.let { checkFolders(it) } }
        if (current == null && shelves.isEmpty()) lastShelf = null
    }

    /** A book arrived outside an import job: the shelves refresh and the
     *  message shows on the front shelf, or as a plain toast when none is in
     *  front. */
    fun landed(ctx: Context, text: String) = onMain {
        val here = shelves.filter { !it.isFinishing && !it.isDestroyed }
        for (s in here) s.importEnded()
        here.lastOrNull { InFront.resumed(it) }
            ?.let { PanelClean.toast(it, text) }
            ?: Toast.makeText(ctx.applicationContext, text, Toast.LENGTH_LONG).show()
    }

    private fun report(a: Activity, added: Int, problems: List<String>) {
        // The dialog lists at most 12 problems. The title still gives the full count.
        if (problems.isEmpty()) { PanelClean.toast(a, if (added == 0) "Nothing new to add" else "Added $added"); return }
        if (!a.isFinishing && !a.isDestroyed) {
            Design.dialog(a).setTitle(if (added > 0) "Added $added. ${problems.size} could not be added"
                else "Could not add").setMessage(problems.take(12).joinToString("\n\n"))
                .setPositiveButton("OK", null).show()
            return
        }
        // The shelf is going away, so a dialog can not be shown; a toast still tells the count.
        val note = problems.size.let { "$it file${if (it == 1) "" else "s"}" }
        PanelClean.toast(a, if (added > 0) "Added $added. $note could not be added."
            else "Could not add $note.", long = true)
    }

    // All state belongs to one Application instance. A different one starts
    // from fresh state and stops whatever was running.
    private fun own(a: Activity) {
        val owner = a.application
        if (owner === app) return
        // Jobs from the old Application are stopped. Their later show() and ended() calls are
        // ignored because current no longer matches them.
        current?.stopped = true; app = owner
        current = null; waiting.clear(); shelves.clear(); lastShelf = null
        line = null; checkOwed = false
    }

    private fun onMain(r: () -> Unit) {
        // On the main thread the call runs inline. From the workers it is posted, so all state
        // here is touched only on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) r()
        else Handler(Looper.getMainLooper()).post(r)
    }

    /** Imports one document for the folder check; replaceable in tests. */
    internal var importOne: (Importer, Uri) -> Importer.Result = { i, u -> i.importUri(u) }

    /**
     * files and folders only feed the message for dropped requests. stopped is written on the main
     * thread and read by the worker, hence volatile.
     */
    private class Job(
        val files: Int, val folders: Int,
        val inbox: Boolean = false, val quiet: Boolean = false,
        val run: (Job) -> Unit,
    ) { @Volatile var stopped = false }
}
