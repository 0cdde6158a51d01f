/*
 * Launches the app once and renders its first screen. NATIVE graphics mode makes drawing produce
 * real pixels. The decor view is drawn into a bitmap of its own size after setup and idle have
 * laid it out.
 */
package com.example.test1

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start under Robolectric, its Android host here; an example, not a test of a job. It starts
 * the token-server stand-in, points the token endpoint at it, launches MainActivity and saves the first
 * screen as a PNG.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        System.setProperty("livekit.token.endpoint", TokenServerStandIn.endpoint)
        println("Token-server stand-in: ${TokenServerStandIn.endpoint}")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs the sign-in and database callbacks posted during setup, so the drawn screen shows
        // their result.
        idle()
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The relative path resolves against the working directory of the test run.
        val file = File("target/join-screen.png").absoluteFile
        // PNG is lossless, so the quality of 100 is ignored.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("First screen saved to $file")
    }
}
