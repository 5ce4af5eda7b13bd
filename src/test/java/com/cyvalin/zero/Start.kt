/*
 * Launches the app the way the launcher does and reports what it ends up showing. It grants every
 * permission the app requests except those named in -Dask, adds an accelerometer, and waits for
 * the first scene. It then optionally raises the -Droute route and idles for three seconds,
 * answering each permission request from the -Dask answers. Finally it prints the window's text,
 * the posted notifications and each call's media fetched from the base, and saves the decor view
 * as a PNG.
 */
package com.cyvalin.zero

import android.app.Notification
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.Sensor
import android.hardware.SensorManager
import java.io.File
import java.net.URL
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
        // The user allows what the app asks for, and the device has an accelerometer. Those named
        // in -Dask=+NAME,-NAME are not held yet: their dialogs are answered, allowing + and refusing -.
        val dialog = System.getProperty("ask").orEmpty().split(",").filter { it.length > 1 }
            .associate { "android.permission." + it.drop(1) to (it[0] == '+') }
        val asked = Host.app.packageManager.getPackageInfo(Host.app.packageName, PackageManager.GET_PERMISSIONS)
        // Permissions listed in dialog stay ungranted, so asking for them reaches answer().
        shadowOf(Host.app).grantPermissions(*asked.requestedPermissions.orEmpty().filter { it !in dialog }.toTypedArray())
        shadowOf(Host.app.getSystemService(SensorManager::class.java)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        val launch = Host.app.packageManager.getLaunchIntentForPackage(Host.app.packageName)!!
        val controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        val main = controller.get()
        var answered: Any? = null
        // The last answered request is compared by identity, so each request is answered once even
        // though answer() runs on every poll.
        fun answer() = shadowOf(main).lastRequestedPermission?.takeIf { it !== answered }?.let { ask ->
            answered = ask
            // A permission absent from dialog is allowed.
            val allow = ask.requestedPermissions.map { dialog[it] ?: true }
            shadowOf(Host.app).grantPermissions(*ask.requestedPermissions.filterIndexed { i, _ -> allow[i] }.toTypedArray())
            println("---- asked ${ask.requestedPermissions.joinToString()}: ${allow.joinToString { if (it) "allowed" else "refused" }} ----")
            // The grants are applied before the callback, so permission checks made inside it
            // agree with the results.
            main.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
                allow.map { if (it) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }.toIntArray())
        }
        // Ready once a route is showing or, when base is empty, once the window shows any text.
        assertTrue("no scene", Host.idleUntil { main.scene.currentAction() != null || main.scene.base.isEmpty() && Host.text(main.scene.root).isNotEmpty() })
        System.getProperty("route")?.takeIf { it.isNotBlank() }?.let { route ->
            MainActivity.raiseWithRoute(Host.app, route)
            // raiseWithRoute starts an activity; that intent is delivered to this activity as a
            // new intent.
            controller.newIntent(shadowOf(Host.app).nextStartedActivity)
            Host.idleUntil { answer(); main.scene.currentAction() == route }
        }
        // The background parts (notices, maintenance, commands) get their turn.
        Host.idleUntil(3000) { answer(); false }
        val decor = main.window.decorView
        println("---- Zero shows ${main.scene.currentAction() ?: ""} ----\n" + Host.text(decor))
        val notes = shadowOf(Host.app.getSystemService(NotificationManager::class.java)).allNotifications
        println("---- notifications ----\n" + notes.joinToString("\n") {
            "${it.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}"
        })
        val calls = main.callHost.observation()
        for (i in 0 until calls.length()) {
            val id = calls.getJSONObject(i).getString("call")
            // Each observed call's id is fetched from the call/media endpoint on the scene's base.
            println("---- call $id at the engine ----\n" + URL(main.scene.base + "/call/media?id=$id").readText())
        }
        val png = File("target/zero-start.png")
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        // PNG is lossless, so the quality argument has no effect.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("---- screenshot: ${png.absolutePath} ----")
    }
}
