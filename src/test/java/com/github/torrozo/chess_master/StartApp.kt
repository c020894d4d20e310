package com.github.torrozo.chess_master

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app under Robolectric (not a test by name): `mvn -q test -Dtest=StartApp`.
 * Builds the real MainActivity, prints the action bar title and writes target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs work posted during start, so the title and board are final before the picture.
        shadowOf(Looper.getMainLooper()).idle()
        val decor = activity.window.decorView
        // createBitmap throws on a zero width or height, so the decor must be laid out. The
        // qualifiers give it 360 by 720 dp.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        // Resolved against the working directory; the write fails if target/ is not there.
        val out = File("target/start.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("title: ${activity.supportActionBar?.title}")
        println("screenshot: ${out.absolutePath} (${bitmap.width}x${bitmap.height})")
    }
}
