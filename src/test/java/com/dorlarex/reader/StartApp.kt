package com.dorlarex.reader

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import com.dorlarex.reader.data.Db
import com.dorlarex.reader.ui.ReaderActivity
import com.dorlarex.reader.ui.ShelfImports
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.PdfStandIn

/**
 * The start, not a test: runs the app on Robolectric as its host, the Application and the launcher
 * activity as the manifest declares them, and writes what the screen shows to target/shelf.png.
 * Files named in -Dbooks (comma-separated) are left in the inbox first, as a transfer would, so
 * the shelf imports them; the newest book on the shelf is then opened into target/reader.png.
 * Robolectric has no PDF renderer: stubs.PdfStandIn draws PDF pages as numbered frames.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w536dp-h724dp-xhdpi", shadows = [PdfStandIn::class, PdfStandIn.Page::class])
class StartApp {
    @Test fun start() {
        val app = RuntimeEnvironment.getApplication()
        System.getProperty("books").orEmpty().split(',').filter { it.isNotBlank() }.forEach {
            File(it).copyTo(File(app.filesDir, "inbox/${File(it).name}"), overwrite = true)
        }
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val shelf = Robolectric.buildActivity(
            Class.forName(launch.component!!.className) as Class<Activity>, launch,
        ).setup().get()
        settle { !ShelfImports.running }
        shot(shelf, "target/shelf.png")

        val book = Db.of(app).books(order = "added DESC").firstOrNull() ?: return
        ReaderActivity.open(shelf, book.id)
        val reader = Robolectric.buildActivity(ReaderActivity::class.java, shadowOf(shelf).nextStartedActivity)
            .setup().get()
        settle { false }
        shot(reader, "target/reader.png")
        println("Opened \"${book.title}\"; pictures in target/shelf.png and target/reader.png")
    }

    // Work runs on threads that post back to the main looper: let both run until done.
    private fun settle(done: () -> Boolean) {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
    }

    private fun shot(a: Activity, path: String) {
        val root: View = a.window.decorView
        // The screen of a 6-inch e-ink reader, 1072 by 1448 pixels.
        val w = a.resources.displayMetrics.widthPixels
        val h = a.resources.displayMetrics.heightPixels
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, w, h)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        File(path).outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
