/*
 * Robolectric test with native graphics that drives the launch from the splash screen to a visible
 * home tab. waitFor pumps the main looper between checks, and snapshot renders each screen's decor
 * view into a PNG. The server field is started as each test instance is built, and @After stops
 * it.
 */
package com.belvetec.ang

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.belvetec.ang.ui.HomeActivity
import com.belvetec.ang.network.startApiServer
import com.belvetec.ang.ui.SplashActivity
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start: the API stand-in on 127.0.0.1, the config-source setting pointed at it, then the app as the launcher
 * runs it (AngApplication, SplashActivity, the main looper until HomeActivity shows its home tab), with a PNG of each
 * screen under target/start/. `mvn -q test -Dtest=AppStartTest -Dtest.quiet=false` prints the PNGs' paths.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    private val server = startApiServer()

    @After
    fun stop() = server.stop()

    @Test
    fun splashReachesHomeTab() {
        assertTrue(AngApplication.application is AngApplication)
        // setup() takes the activity through create, start and resume and makes it visible; window
        // focus is then given as a real launch would.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().windowFocusChanged(true).get()
        snapshot(splash, "splash")
        // Robolectric records startActivity instead of launching, so the splash's next activity is
        // read from its shadow.
        val next = waitFor { shadowOf(splash).nextStartedActivity }
        assertEquals(HomeActivity::class.java.name, next.component?.className)
        // HomeActivity is built from the recorded intent, so it sees the same extras the splash
        // sent.
        val home = Robolectric.buildActivity(HomeActivity::class.java, next).setup().get()
        val tab = waitFor { home.supportFragmentManager.findFragmentByTag("home")?.takeIf { it.isVisible } }
        // A width above zero shows the tab's view has been laid out, so the snapshot isn't blank.
        waitFor { tab.view?.takeIf { it.width > 0 } }
        snapshot(home, "home")
    }

    private fun <T> waitFor(get: () -> T?): T {
        // 300 tries 50 ms apart give about 15 s. Each try first runs pending main-looper work,
        // because the answer changes only when posted callbacks run.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it }
            Thread.sleep(50)
        }
        error("timed out")
    }

    private fun snapshot(activity: Activity, name: String) {
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        // createBitmap rejects a zero width or height, which a decor view has before layout.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/start/$name.png").absoluteFile.also { it.parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen $name: $file")
    }
}
