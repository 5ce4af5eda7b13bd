/*
 * Robolectric tests that launch MainActivity against the test engine and drive its scene as a user
 * would: signing in, tapping items, posting a form, going back and receiving intents. Each test
 * resets the host first, waits with Host.idleUntil for text to appear, and then checks the scene's
 * current action and what the engine recorded.
 */
package com.cyvalin.zero

import android.content.Intent
import android.widget.EditText
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Clears the cookie jar, maintenance runs and leftover processes, so that one test's sign-in
     * does not carry into the next.
     */
    @Before fun engine() = Host.reset()

    private fun launch(): MainActivity {
        // The package's own launch intent, so the activity starts the way the launcher would start
        // it.
        val launch = Host.app.packageManager.getLaunchIntentForPackage(Host.app.packageName)!!
        return Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
    }

    /**
     * Polls the main looper until the scene's visible text contains the string, and returns false
     * after the default timeout.
     */
    private fun MainActivity.shows(text: String) = Host.idleUntil { Host.text(scene.root).contains(text) }

    @Test fun startShowsTheStartSceneAfterARealSignIn() {
        val main = launch()
        assertTrue(Host.text(main.scene.root), main.shows("Welcome to Zero"))
        assertEquals("/home", main.scene.currentAction())
        // The engine must have recorded a successful /trust/login, and the WebView cookie store
        // must hold a zcap cookie for the scene's base.
        assertTrue(Host.record().any { it.optString("path") == "/trust/login" && it.optBoolean("ok") })
        assertTrue(android.webkit.CookieManager.getInstance().getCookie(main.scene.base).orEmpty().contains("zcap="))
    }

    @Test fun aBadSignatureIsRefusedAndTheShellSaysSo() {
        val keys = Mesh.keysDir(Host.app.filesDir.absolutePath).apply { mkdirs() }
        // Writes fixed keys into the node's key folder before launch, and the sign-in made with
        // them is expected to fail.
        File(keys, "id.key").writeText("00".repeat(32))
        File(keys, "public.key").writeText("11".repeat(32))
        val main = launch()
        assertTrue(main.shows("Not signed in to this node."))
        assertTrue(Host.record().any { it.optString("path") == "/trust/login" && !it.optBoolean("ok") })
    }

    @Test fun anItemOpensItsRouteAndBackReturns() {
        val main = launch()
        assertTrue(main.shows("Welcome to Zero"))
        Host.find(main.scene.root, "Notes")!!.performClick()
        assertTrue(main.shows("Your notes"))
        assertEquals("/notes", main.scene.currentAction())
        // One step back returns to the start page, and a second goBack at the start returns false.
        assertTrue(main.scene.goBack())
        assertTrue(main.shows("Welcome to Zero"))
        assertEquals(false, main.scene.goBack())
    }

    @Test fun aPostItemSendsTheFormFieldsAndBackSkipsItsAnswer() {
        val main = launch()
        assertTrue(main.shows("Welcome to Zero"))
        Host.find(main.scene.root, "Write a note")!!.performClick()
        assertTrue(main.shows("Save"))
        (Host.find(main.scene.root, "Title") as EditText).setText("Groceries")
        (Host.find(main.scene.root, "Note") as EditText).setText("milk & eggs")
        Host.find(main.scene.root, "Save")!!.performClick()
        // The page shown afterwards echoes the method and the path of the POST.
        assertTrue(main.shows("POST /notes/save"))
        // The posted title and body fields arrive exactly as typed, the ampersand included.
        val post = Host.record().last { it.optString("path") == "/notes/save" }.getJSONObject("fields")
        assertEquals("Groceries", post.getString("title"))
        assertEquals("milk & eggs", post.getString("body"))
        // The answer of a POST is no page to come back to.
        Host.find(main.scene.root, "Home")!!.performClick()
        assertTrue(main.shows("Welcome to Zero"))
        // Going back from Home skips the POST answer and lands on the form at /notes/new.
        assertTrue(main.scene.goBack())
        assertTrue(main.shows("Save"))
        assertEquals("/notes/new", main.scene.currentAction())
    }

    @Test fun intentsRaiseRoutesAppDoorsAndBridgeVerbs() {
        val launch = Host.app.packageManager.getLaunchIntentForPackage(Host.app.packageName)!!
        val controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        val main = controller.get()
        assertTrue(main.shows("Welcome to Zero"))
        // raiseWithRoute starts an activity, and its intent is fed back through newIntent as the
        // system would deliver it.
        MainActivity.raiseWithRoute(Host.app, "/notes")
        controller.newIntent(shadowOf(Host.app).nextStartedActivity)
        assertTrue(main.shows("Your notes"))
        // A shortcut extra opens the app-door route, and a bridge extra loads its own path.
        controller.newIntent(Intent().putExtra("zero.shortcut.app", ""))
        assertTrue(main.shows("App door"))
        assertEquals("/apps/launch?c=", main.scene.currentAction())
        controller.newIntent(Intent().putExtra("zero.bridge", "/notes/shopping"))
        assertTrue(main.shows("Milk, bread, apples"))
    }
}
