/*
 * Drives MainActivity through a series of hook pages and checks what each one visibly does:
 * system-bar colours, outward intents, native capabilities, one-shot values, bridge verbs, signing
 * out, edge gestures and the composer. Every test starts from open(), which resets Host, builds
 * the activity on the /hooks route and waits for its index. Later pages are loaded with
 * main.scene.load. Each check polls with Host.idleUntil until the expected text or route appears,
 * rather than asserting at once. Views are read from the scene's tree through Host.text and
 * Host.find, and the requests the app sent are read from Host.record().
 */
package com.cyvalin.zero

import android.Manifest
import android.content.Intent
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Bundle
import android.os.SystemClock
import android.speech.SpeechRecognizer
import android.view.KeyEvent
import android.view.MotionEvent
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSpeechRecognizer

/** The renderer hooks, fired from the stand-in's pages in the main shell. */
@RunWith(RobolectricTestRunner::class)
class ScenesTest {
    /**
     * The controller is kept so the logout test can hand a launcher intent to this same activity.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var main: MainActivity

    /**
     * Host.reset() runs before the activity is built, so every test starts from Host's reset
     * state.
     */
    @Before fun open() {
        Host.reset()
        val i = Intent(Host.app, MainActivity::class.java).putExtra(MainActivity.EXTRA_ROUTE, "/hooks")
        controller = Robolectric.buildActivity(MainActivity::class.java, i).setup()
        main = controller.get()
        // Fails the setup at once if the hooks index never renders.
        assertTrue(shows("Theme colours"))
    }

    /**
     * Matches against the text of the whole scene tree, so any view holding the text counts.
     */
    private fun shows(text: String) = Host.idleUntil { Host.text(main.scene.root).contains(text) }
    /**
     * The !! turns a missing control into a failure at the tap itself.
     */
    private fun tap(label: String) = Host.find(main.scene.root, label)!!.performClick()
    private fun open(route: String, text: String) { main.scene.load(route); assertTrue(shows(text)) }

    @Test fun pageThemeColoursTheSystemBars() {
        open("/hooks/theme", "take this page's colours")
        assertEquals(Color.parseColor("#B71C1C"), main.window.statusBarColor)
        assertEquals(Color.parseColor("#FFF3E0"), main.window.navigationBarColor)
        // A bar whose colour a page does not give (or gives as no colour) keeps its own.
        open("/hooks/theme/nav", "Only the navigation bar")
        // The status bar keeps the colour the previous page gave it.
        assertEquals(Color.parseColor("#B71C1C"), main.window.statusBarColor)
        assertEquals(Color.parseColor("#0D47A1"), main.window.navigationBarColor)
    }

    @Test fun websitesLeaveTheAppOrLoadInThePlace() {
        open("/hooks/website", "An outside website")
        tap("An outside website")
        // nextStartedActivity takes the intent the app started; a VIEW intent carrying the site's
        // address means the link left the app.
        val out = shadowOf(Host.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, out.action)
        assertEquals("https://example.org/zero", out.dataString)
        // A page of this node loads inside the scene instead of starting an activity.
        tap("A page of this node")
        assertTrue(shows("Your notes"))
    }

    @Test fun aNativeNodeRunsItsCapabilityOrSaysItIsUnavailable() {
        val sensors = Host.app.getSystemService(SensorManager::class.java)
        // The accelerometer is added before the page opens, so the motion node finds it while
        // teleport.now reports itself unavailable.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        open("/hooks/native", "teleport.now is unavailable here")
        assertTrue(Host.text(main.scene.root).contains("Move the phone"))
    }

    @Test fun aOneShotHandsItsValueToTheFieldOrToTheResultRoute() {
        // With the permission already granted no dialog is raised, and the contacts value arrives
        // as JSON carrying "status":"ok".
        shadowOf(Host.app).grantPermissions(Manifest.permission.READ_CONTACTS)
        open("/hooks/oneshot", "Fill in my contacts")
        tap("Fill in my contacts")
        assertTrue(Host.idleUntil { (Host.find(main.scene.root, "Contacts") as? EditText)?.text?.contains("\"status\":\"ok\"") == true })
        tap("Send my contacts")
        // The value travels to the result route as its value query parameter.
        assertTrue(Host.idleUntil { main.scene.currentAction().orEmpty().startsWith("/oneshot/got?value=") })
        assertTrue(shows("One-shot value"))
        open("/hooks/oneshot", "Read my mind")
        tap("Read my mind")
        // A capability the app does not have reports itself unavailable instead of failing.
        assertTrue(shows("mind.read is unavailable here"))
    }

    @Test fun bridgeVerbsRaiseLocalRoutesAndLeaveTheRest() {
        open("/hooks/bridge", "Tidy the home screen")
        tap("Tidy the home screen")
        // The condition never holds, so this idles the full 500, which leaves time for any
        // navigation to happen before the route is checked.
        Host.idleUntil(500) { false }
        assertEquals("/hooks/bridge", main.scene.currentAction())
        tap("Raise the notes")
        assertTrue(shows("Your notes"))
    }

    @Test fun logoutSignsOutUntilZeroIsOpenedAgain() {
        open("/hooks/logout", "Sign out of Zero")
        // The base is read before signing out because signedIn needs it afterwards.
        val base = main.scene.base
        tap("Sign out of Zero")
        assertTrue(shows("Signed out."))
        assertTrue(Host.app.getSharedPreferences("zero", 0).getBoolean("signed_out", false))
        assertFalse(MainActivity.signedIn(Host.app, base))
        // Opening Zero from the launcher signs in again.
        controller.newIntent(Host.app.packageManager.getLaunchIntentForPackage(Host.app.packageName)!!)
        assertTrue(shows("Welcome to Zero"))
        // Two successful logins are expected: one at setup and one on the relaunch.
        assertEquals(2, Host.record().count { it.optString("path") == "/trust/login" && it.optBoolean("ok") })
    }

    @Test fun gesturePagesRunBackVerbsKeysEdgesAndTheTrail() {
        open("/gestures", "Pull in from an edge.")
        val prefs = Host.app.getSharedPreferences("zero", 0)
        // Opening /gestures stores its back behaviour (resume to the parent, which is /home) and
        // adds to the trail.
        assertEquals("parent", prefs.getString(Gestures.MAIN + "_resume", null))
        assertEquals("/home", prefs.getString(Gestures.MAIN + "_parent", null))
        assertTrue(prefs.getString(Gestures.TRAIL, "").orEmpty().isNotEmpty())

        // A full key press, down then up, follows the page's forward verb.
        main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_FORWARD))
        main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_FORWARD))
        assertTrue(shows("Milk, bread, apples"))
        assertTrue(main.scene.goBack())
        assertFalse(Host.text(main.scene.root).contains("Milk"))

        val root = main.scene.root
        // Sends a DOWN at x, then a MOVE by dx 50 ms later, both at mid-height and with no UP.
        // This is enough to count as a pull from an edge.
        fun pullIn(x: Float, dx: Float) {
            val t = SystemClock.uptimeMillis()
            root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, root.height / 2f, 0))
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx, root.height / 2f, 0))
        }
        // Starting 2 px from the left edge and moving a third of the width (360 px on a 1080 px
        // root) opens the trail panel.
        pullIn(2f, root.width / 3f)
        assertTrue(shows("Trail"))
        assertTrue(shows("Nothing visited yet"))
        // Back closes the panel and leaves the page underneath.
        main.scene.goBack()

        // The right edge's panel has a composer named like the page's: once the panel is closed,
        // Send posts the page's own text.
        (Host.find(root, "Message") as EditText).setText("for the page")
        pullIn(root.width - 2f, -root.width / 3f)
        assertTrue(shows("Say something"))
        main.scene.goBack()
        tap("Send")
        assertTrue(shows("POST /chat/send"))
        assertEquals("for the page", Host.record().last().getJSONObject("fields").getString("text"))

        // After a fresh load, back follows the stored parent to /home.
        open("/gestures", "Pull in from an edge.")
        assertTrue(main.scene.goBack())
        assertTrue(shows("Welcome to Zero"))
    }

    @Test fun theComposerSendsAndDictates() {
        open("/composer", "Say something")
        (Host.find(main.scene.root, "Message") as EditText).setText("hi there")
        tap("Send")
        assertTrue(shows("POST /chat/send"))
        assertEquals("hi there", Host.record().last().getJSONObject("fields").getString("text"))

        shadowOf(Host.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // With the permission granted and on-device recognition available, the mic starts
        // listening.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
        open("/composer", "Say something")
        val mic = findMic(main.scene.root)!!
        mic.performClick()
        assertTrue(shows("Listening…"))
        val recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        assertNotNull(recognizer)
        // Delivers "buy milk" as the recognizer's single result.
        shadowOf(recognizer).triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("buy milk"))
        })
        tap("Done")
        // Done places the dictated words in the message field, which is then found by its text.
        assertEquals("buy milk", (Host.find(main.scene.root, "buy milk") as EditText).text.toString())
    }

    /**
     * Searches depth-first in child order for the first view described as "Dictate", and returns
     * null when there is none.
     */
    private fun findMic(v: android.view.View): android.view.View? {
        if (v.contentDescription == "Dictate") return v
        if (v is android.view.ViewGroup) for (i in 0 until v.childCount) findMic(v.getChildAt(i))?.let { return it }
        return null
    }
}
