/*
 * Runs each startup hook once as the process creates the application, in a fixed order: bundled
 * fonts are extracted first, and icon-theme tracking is registered last, after the other installs
 * and the scheduled job.
 */
package com.dorlarex.reader

import android.app.Application
import com.dorlarex.reader.data.BookedFonts
import com.dorlarex.reader.epd.InFront
import com.dorlarex.reader.plugin.libby.LibbyKeepLinked
import com.dorlarex.reader.ui.AppOpens
import com.dorlarex.reader.ui.Quiet
import com.dorlarex.reader.ui.ScreenCleans

class ReaderApp : Application() {
    override fun onCreate() {
        super.onCreate()
        BookedFonts.install(this)
        InFront.install(this)
        ScreenCleans.install(this)
        AppOpens.install(this)
        Quiet.appStarted(this)
        LibbyKeepLinked.schedule(this)
        IconTheme.install(this)
    }
}
