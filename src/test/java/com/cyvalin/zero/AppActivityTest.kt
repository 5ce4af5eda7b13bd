/*
 * Robolectric tests that build AppActivity from intents and check what its scene shows, which
 * engine requests the record holds, what it writes to the "zero" preferences, and which
 * MainActivity intent it starts as it finishes. window() builds the same mail window each time.
 * shows() and handedOver() poll with Host.idleUntil, so the assertions wait for the scene to
 * settle instead of reading it at once. The pin test goes through MainActivity and
 * ShortcutManager, then feeds a pinned shortcut's intent back into AppActivity.
 */
package com.cyvalin.zero

import android.content.Intent
import android.content.pm.ShortcutManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** App windows: AppActivity from its intent, its own sign-in, and its hand-overs to the main shell. */
@RunWith(RobolectricTestRunner::class)
class AppActivityTest {
    @Before fun engine() = Host.reset()

    private fun window(): ActivityController<AppActivity> {
        // setup() takes the new activity through create, start and resume before it is returned,
        // so callers get a running window.
        val i = AppActivity.intentFor(Host.app, "mail", "app", "Mail", "", "mail")
        return Robolectric.buildActivity(AppActivity::class.java, i).setup()
    }

    /**
     * The Boolean goes to assertTrue, so text that never appears fails the test at the assertion
     * rather than here.
     */
    private fun AppActivity.shows(text: String) = Host.idleUntil { Host.text(scene.root).contains(text) }

    /** The main-shell intent the window handed over with, once it has closed. */
    private fun AppActivity.handedOver(): Intent {
        // The window must be finishing before the started intent is read. nextStartedActivity
        // removes the intent it returns from the queue, so each handedOver call uses up one
        // intent.
        assertTrue(Host.idleUntil { isFinishing })
        return shadowOf(Host.app).nextStartedActivity.also { assertEquals(MainActivity::class.java.name, it.component!!.className) }
    }

    @Test fun aWindowSignsInOnItsOwnAndOpensItsAppDoor() {
        val app = window().get()
        assertTrue(app.shows("App door"))
        // An exact match on the current action also fixes its query, down to the empty c value.
        assertEquals("//apps/launch?c=", app.scene.currentAction())
        // Sign-in is proven only through the engine record: at least one /trust/login entry that
        // reports ok.
        assertTrue(Host.record().any { it.optString("path") == "/trust/login" && it.optBoolean("ok") })
    }

    @Test fun aPinRowPinsAppsWhoseShortcutsOpenTheirWindows() {
        val launch = Host.app.packageManager.getLaunchIntentForPackage(Host.app.packageName)!!
        val controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        val main = controller.get().scene
        // The test waits for the Apps entry before clicking, because find returns null while the
        // scene loads and the !! would throw.
        assertTrue(Host.idleUntil { Host.find(main.root, "Apps") != null })
        Host.find(main.root, "Apps")!!.performClick()
        assertTrue(Host.idleUntil { Host.find(main.root, "Add Notes and Calls to the Home screen") != null })
        Host.find(main.root, "Add Notes and Calls to the Home screen")!!.performClick()
        // Android's pin sheet goes over the shell for each app; the chain goes on as the shell resumes.
        val shortcuts = Host.app.getSystemService(ShortcutManager::class.java)!!
        // Each pass waits for n pinned shortcuts, then pauses and resumes the shell as the pin
        // sheet would. There are two passes, one for Notes and one for Calls.
        for (n in 1..2) {
            assertTrue(Host.idleUntil { shortcuts.pinnedShortcuts.size == n })
            controller.pause().resume()
        }
        assertTrue(Host.idleUntil { ShadowToast.getTextOfLatestToast() == "Added 2 apps to your Home screen" })
        assertTrue(Host.idleUntil { Host.record().any { it.optString("path") == "/apps/pinned" } })
        val notes = shortcuts.pinnedShortcuts.first { it.id == "zero-app-notes" }
        assertEquals("Notes", notes.shortLabel)
        // A new AppActivity built from the pinned shortcut's own intent reaches the app door, so
        // the shortcut targets AppActivity.
        assertTrue(Robolectric.buildActivity(AppActivity::class.java, notes.intent).setup().get().shows("App door"))
    }

    @Test fun theShownGestureScreenIsSavedWhenTheWindowStops() {
        val controller = window()
        val app = controller.get()
        assertTrue(app.shows("App door"))
        // The door route itself ("//apps/...") is no valid route to save.
        val prefs = Host.app.getSharedPreferences("zero", 0)
        val slot = Gestures.appSlot("mail")
        assertFalse(prefs.contains(slot))
        app.scene.load("/gestures")
        assertTrue(app.shows("Pull in from an edge."))
        // Clearing the preferences after /gestures loads means the values checked below can only
        // come from the pause and stop that follow.
        prefs.edit().clear().commit()
        controller.pause().stop()
        assertTrue(prefs.contains(slot))
        assertEquals("parent", prefs.getString(slot + "_resume", null))
        assertEquals("/home", prefs.getString(slot + "_parent", null))
    }

    @Test fun signedOutWindowsLogoutAndBridgeVerbsGoToTheMainShell() {
        Host.app.getSharedPreferences("zero", 0).edit().putBoolean("signed_out", true).commit()
        // While signed_out is set, the window hands over at once, carrying its app key in
        // zero.shortcut.app.
        assertEquals("mail", window().get().handedOver().getStringExtra("zero.shortcut.app"))

        Host.app.getSharedPreferences("zero", 0).edit().remove("signed_out").commit()
        val loggedOut = window().get()
        assertTrue(loggedOut.shows("App door"))
        Host.find(loggedOut.scene.root, "Sign out")!!.performClick()
        // Sign out hands over an intent with no extras at all.
        assertEquals(null, loggedOut.handedOver().extras)

        val bridged = window().get()
        assertTrue(bridged.shows("App door"))
        Host.find(bridged.scene.root, "Notes in the main shell")!!.performClick()
        // A bridge verb hands over its route in the zero.bridge extra.
        assertEquals("/notes", bridged.handedOver().getStringExtra("zero.bridge"))
    }
}
