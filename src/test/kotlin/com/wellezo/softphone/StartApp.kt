/*
 * Runs the app from its launcher entry under Robolectric, follows it screen by screen, and prints
 * the result. Each pass builds the activity for the current intent, starts any services it queued,
 * then takes the last in-app activity it started. The loop stops when none was started or the
 * current screen stays open. After letting background work settle, it draws the final screen into
 * a PNG and prints its visible texts.
 */
package com.wellezo.softphone

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.StubServers

/**
 * Opens the app as a person would, Robolectric being the Android host: `mvn -B -q test -Dtest=StartApp`.
 * It starts the server stand-ins, opens the manifest's MAIN/LAUNCHER activity (SoftphoneApp is created
 * first), follows the screens and services the app starts, saves target/screenshots/start.png and prints
 * the texts on screen. -Dstart.user, -Dstart.password and -Dstart.domain stand for a device that holds
 * stored credentials: the same command then shows the dashboard.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {

    @Test
    fun start() {
        // The servers start before anything in the app runs and are stopped in finally, even when
        // a step throws.
        val servers = StubServers.start()
        try {
            val app = RuntimeEnvironment.getApplication()
            // Credentials are saved before launch, so the launcher screen finds them and moves on
            // to the dashboard.
            System.getProperty("start.user")?.let { user ->
                AuthRepository(app).save(AuthRepository.Credentials(user, System.getProperty("start.password", ""),
                    System.getProperty("start.domain", "127.0.0.1"), 5060, "UDP"))
            }
            var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            var screen: Activity
            while (true) {
                // setup() runs the activity through create, start and resume, so a screen that
                // redirects has already queued its next intent.
                screen = Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup().get()
                // Each queued service is created and given one start command with start id 1;
                // draining the queue means a later pass sees only new ones.
                generateSequence { shadowOf(app).nextStartedService }.forEach {
                    Robolectric.buildService(Class.forName(it.component!!.className).asSubclass(android.app.Service::class.java), it).create().startCommand(0, 1)
                }
                // Intents for other packages are skipped.
                intent = generateSequence { shadowOf(app).nextStartedActivity }.lastOrNull { it.component?.packageName == app.packageName } ?: break
                // A screen that started another but stays open is the one shown.
                if (!screen.isFinishing) break
            }
            // About 2 s of idling, in 40 rounds of 50 ms, so that network replies can post their
            // results.
            repeat(40) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }

            val root = screen.window.decorView
            // The decor view fills the configured screen: 360×640 dp at xhdpi, twice the base
            // density, which is 720×1280 pixels.
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val out = File("target/screenshots/start.png").apply { parentFile!!.mkdirs() }
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("${screen.javaClass.simpleName} — picture: ${out.absolutePath}")
            printTexts(root)
        } finally {
            servers.stop()
        }
    }

    private fun printTexts(view: View) {
        // A hidden view is skipped together with its whole subtree.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && (view.text.isNotBlank() || !view.hint.isNullOrBlank())) {
            // A blank text falls back to the hint in parentheses.
            println("  ${view.javaClass.simpleName}: ${view.text.ifBlank { "(${view.hint})" }}")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
