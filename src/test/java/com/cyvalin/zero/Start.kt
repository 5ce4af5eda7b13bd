package com.cyvalin.zero

import android.app.Notification
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.Sensor
import android.hardware.SensorManager
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSensor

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
        // The user allows what the app asks for, and the device has an accelerometer.
        val asked = Host.app.packageManager.getPackageInfo(Host.app.packageName, PackageManager.GET_PERMISSIONS)
        shadowOf(Host.app).grantPermissions(*asked.requestedPermissions.orEmpty())
        shadowOf(Host.app.getSystemService(SensorManager::class.java)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        val launch = Host.app.packageManager.getLaunchIntentForPackage(Host.app.packageName)!!
        val controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        val main = controller.get()
        assertTrue("no scene", Host.idleUntil { main.scene.currentAction() != null || main.scene.base.isEmpty() && Host.text(main.scene.root).isNotEmpty() })
        System.getProperty("route")?.takeIf { it.isNotBlank() }?.let { route ->
            MainActivity.raiseWithRoute(Host.app, route)
            controller.newIntent(shadowOf(Host.app).nextStartedActivity)
            Host.idleUntil { main.scene.currentAction() == route }
        }
        // The background parts (notices, maintenance, commands) get their turn.
        Host.idleUntil(3000) { false }
        val decor = main.window.decorView
        println("---- Zero shows ${main.scene.currentAction() ?: ""} ----\n" + Host.text(decor))
        val notes = shadowOf(Host.app.getSystemService(NotificationManager::class.java)).allNotifications
        println("---- notifications ----\n" + notes.joinToString("\n") {
            "${it.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}"
        })
        val png = File("target/zero-start.png")
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("---- screenshot: ${png.absolutePath} ----")
    }
}
