package fr.welvanix.cachette

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app in its host: `MainActivity` under Robolectric, with the service URLs pointed at
 * the stand-in server (`cachette.stub.url`, default http://127.0.0.1:8765) unless they are given.
 * Run by `mvn test -Dtest=Launcher`; it keeps the app running for `cachette.launch.seconds`
 * (default 10) and saves what the screen shows to `target/cachette.png`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class Launcher {
    init {
        val stub = System.getProperty("cachette.stub.url") ?: "http://127.0.0.1:8765"
        listOf("cachette.radio.url", "cachette.archive.url").forEach {
            if (System.getProperty(it).isNullOrBlank()) System.setProperty(it, stub)
        }
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        val end = System.currentTimeMillis() + (System.getProperty("cachette.launch.seconds")?.toLongOrNull() ?: 10) * 1000
        while (System.currentTimeMillis() < end) {
            rule.waitForIdle()
            Thread.sleep(100)
        }
        val view = rule.activity.window.decorView
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(shot)) }
        File("target/cachette.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Cachette ran; its screen is in target/cachette.png")
    }
}
