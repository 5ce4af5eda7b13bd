package com.cyvalin.zero

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): opens MainActivity from the launcher intent, with the engine
 * stand-in as the app's native program, raises the route given as -Droute=... when there is one,
 * prints the window's text and writes target/zero-start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class Start {
    @Test fun start() {
        Host.reset()
        val launch = Host.app.packageManager.getLaunchIntentForPackage(Host.app.packageName)!!
        val controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        val main = controller.get()
        assertTrue("no scene", Host.idleUntil { main.scene.currentAction() != null || main.scene.base.isEmpty() && Host.text(main.scene.root).isNotEmpty() })
        System.getProperty("route")?.takeIf { it.isNotBlank() }?.let { route ->
            MainActivity.raiseWithRoute(Host.app, route)
            controller.newIntent(shadowOf(Host.app).nextStartedActivity)
            Host.idleUntil { main.scene.currentAction() == route }
        }
        Host.idleUntil(1000) { false }
        val decor = main.window.decorView
        println("---- Zero shows ${main.scene.currentAction() ?: ""} ----\n" + Host.text(decor))
        val png = File("target/zero-start.png")
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("---- screenshot: ${png.absolutePath} ----")
    }
}
