/*
 * Launches the app's launcher activity under Robolectric and saves a picture of its screen. The
 * launch intent comes from the package manager, and setup() takes the activity from create through
 * resumed and visible. EvSahibi then runs the main looper and any started services for the wait.
 * Only after that is the decor view drawn into a bitmap and written as PNG, and the services
 * EvSahibi built are destroyed last.
 */
package com.renmeno.cagri

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.FileOutputStream
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: the application and the launcher activity made from the manifest and resumed, the
 * phone kept running for -Dsaniye seconds, and the screen written to -Dpng.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1000dp-xxhdpi")
class Baslat {
    @Test
    fun baslat() {
        val uygulama = RuntimeEnvironment.getApplication()
        val niyet = uygulama.packageManager.getLaunchIntentForPackage(uygulama.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val sinif = Class.forName(niyet.component!!.className) as Class<Activity>
        val etkinlik = Robolectric.buildActivity(sinif, niyet).setup().get()
        val ev = EvSahibi()
        // Example: the default "5" gives 5 × 1000 = 5000 ms of looping. A non-numeric value throws
        // before any looping starts.
        ev.calistir(System.getProperty("saniye", "5").toLong() * 1000)
        val gorunum = etkinlik.window.decorView
        val resim = Bitmap.createBitmap(gorunum.width, gorunum.height, Bitmap.Config.ARGB_8888)
        gorunum.draw(Canvas(resim))
        FileOutputStream(System.getProperty("png", "ekran.png")).use { resim.compress(Bitmap.CompressFormat.PNG, 100, it) }
        ev.kapat()
    }
}
