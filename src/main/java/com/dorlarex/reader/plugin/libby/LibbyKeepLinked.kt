package com.dorlarex.reader.plugin.libby

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.util.Log

/**
 * Keeps the Libby link from lapsing: once a day, while linked and not expired, it is
 * renewed when it is older than WITHIN_MS.
 */
class LibbyKeepLinked : JobService() {

    @Volatile private var worker: Thread? = null

    override fun onStartJob(params: JobParameters): Boolean {
        val store = LibbyStore(applicationContext)
        if (!store.linked || store.expired) return false
        val t = Thread {
            var reschedule = false
            try { LibbyPlugin.api(applicationContext).refreshIfOld(WITHIN_MS) }
            catch (e: LibbyApi.LibbyError) {
                // retried later only when no answer came, or the server failed
                reschedule = e.code == 0 || e.code >= 500
                Log.i(TAG, "link not renewed: ${e.message}")
            } catch (e: Exception) {
                reschedule = true
                Log.i(TAG, "link not renewed: $e")
            }
            jobFinished(params, reschedule)
        }
        t.start()
        worker = t
        return true
    }

    /** Stops the renewal under way and asks for the job to be run again. */
    override fun onStopJob(params: JobParameters): Boolean {
        worker?.interrupt()
        return true
    }

    companion object {
        const val JOB_ID = 4801
        const val WITHIN_MS = 4 * 86_400_000L
        private const val EVERY_MS = 24 * 60 * 60_000L
        private const val TAG = "Reader/libby-link"

        /** Does nothing when the job is already scheduled. */
        fun schedule(ctx: Context) {
            val sched = ctx.getSystemService(JobScheduler::class.java) ?: return
            if (sched.getPendingJob(JOB_ID) != null) return
            val job = JobInfo.Builder(JOB_ID, ComponentName(ctx, LibbyKeepLinked::class.java))
                // any network will do
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(EVERY_MS)
                .setPersisted(true)
                .build()
            try { sched.schedule(job) }
            catch (e: Exception) { Log.w(TAG, "not scheduled: $e") }
        }
    }
}
