/*
 * Robolectric tests for the one-shot kinds: each test opens MainActivity on /hooks/oneshot, taps a
 * button, and plays the system's part by granting or refusing permissions, feeding location fixes,
 * or answering document pickers and capture consent. A result is read back from the scene's
 * current action, either /oneshot/got?value=... or the opened-file route, and a refusal is read
 * from the latest toast. Host.reset runs before each launch, so every test gets a fresh engine.
 */
package com.cyvalin.zero

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.ContactsContract.CommonDataKinds.Phone
import java.io.ByteArrayInputStream
import java.io.File
import java.net.URLDecoder
import java.time.Duration
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The one-shot kinds, run from the stand-in's one-shot page in the main shell. */
@RunWith(RobolectricTestRunner::class)
class OneShotTest {
    /** The host's contacts: one phone row. */
    class Contacts : ContentProvider() {
        /**
         * A contacts provider registered in place of the system's: every query returns the same
         * single row whatever its arguments, and writes change nothing.
         */
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(Phone.NUMBER, Phone.DISPLAY_NAME, Phone.PHOTO_THUMBNAIL_URI)).apply {
                addRow(arrayOf("+1 555 0100", "Ann", null))
            }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, v: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    /**
     * Set in open before every test.
     */
    private lateinit var main: MainActivity

    @Before fun open() {
        Host.reset()
        val i = Intent(Host.app, MainActivity::class.java).putExtra(MainActivity.EXTRA_ROUTE, "/hooks/oneshot")
        main = Robolectric.buildActivity(MainActivity::class.java, i).setup().get()
        // The one-shot page counts as loaded once its "Read my mind" text shows.
        assertTrue(Host.idleUntil { Host.text(main.scene.root).contains("Read my mind") })
    }

    private fun tap(label: String) = Host.find(main.scene.root, label)!!.performClick()

    /** The value the one-shot handed to its result route. */
    private fun posted(): String {
        // Waits for the scene to land on the result route, then URL-decodes everything after
        // "value=".
        assertTrue(Host.idleUntil { main.scene.currentAction().orEmpty().startsWith("/oneshot/got?value=") })
        return URLDecoder.decode(main.scene.currentAction()!!.substringAfter("value="), "UTF-8")
    }

    @Test fun contactsAreReadAfterThePermissionIsGranted() {
        Robolectric.setupContentProvider(Contacts::class.java, "com.android.contacts")
        tap("Send my contacts")
        // The tap must first ask for READ_CONTACTS; the test grants it and replays the result the
        // system would deliver.
        val asked = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_CONTACTS), asked.requestedPermissions.toList())
        shadowOf(Host.app).grantPermissions(Manifest.permission.READ_CONTACTS)
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The row comes back as the number and the name joined by "|", with the spaces removed
        // from the number.
        assertEquals("+15550100|Ann", JSONObject(posted()).getJSONArray("contacts").getString(0))
    }

    @Test fun aRefusedPermissionPostsNothingAndSaysSo() {
        tap("Send my contacts")
        val asked = shadowOf(main).lastRequestedPermission
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        // Idles half a second so the toast can appear; nothing is posted, so the scene stays on
        // the one-shot page.
        Host.idleUntil(500) { false }
        assertEquals("Contacts access was refused.", ShadowToast.getTextOfLatestToast())
        assertEquals("/hooks/oneshot", main.scene.currentAction())
    }

    private fun fix() = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = 52.5; longitude = 13.4; accuracy = 4f
        // The fix is stamped with the current wall-clock and elapsed times rather than fixed ones.
        time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    @Test fun aLocationFixAndAnObservationAreShapedWithTheNodesParams() {
        shadowOf(Host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = shadowOf(Host.app.getSystemService(LocationManager::class.java))
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        tap("Where am I")
        // The fix is simulated after the tap, once a location request is waiting.
        lm.simulateLocation(fix())
        val report = JSONObject(posted())
        assertEquals("ok", report.getString("status"))
        assertEquals(52.5, report.getJSONObject("fix").getDouble("latitude_deg"), 1e-6)

        // Reloads the one-shot page and waits for it before trying the second kind.
        main.scene.load("/hooks/oneshot")
        assertTrue(Host.idleUntil { main.scene.currentAction() == "/hooks/oneshot" })
        tap("Observe location")
        lm.simulateLocation(fix())
        // Advances the main looper past the observation window, after which the observation is
        // posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LocationObservation.WINDOW_MS + 100))
        val observed = JSONObject(posted())
        assertEquals("ok", observed.getString("status"))
        // The observation carries p1 as "survey-1".
        assertEquals("survey-1", observed.getString("p1"))
    }

    @Test fun aPickedFileOpensThroughTheOpenFileRoute() {
        tap("Open a file")
        val pick = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        val doc = Uri.parse("content://docs.example/report")
        // The picked document's bytes; a file holding them ends up at the path passed to the
        // open-file route.
        shadowOf(Host.app.contentResolver).registerInputStream(doc, ByteArrayInputStream("quarterly".toByteArray()))
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(doc))
        assertTrue(Host.idleUntil { Host.text(main.scene.root).contains("Opened file") })
        val path = URLDecoder.decode(main.scene.currentAction()!!.substringAfter("path="), "UTF-8")
        // The file at the passed path holds the document's bytes.
        assertEquals("quarterly", File(path).readText())
    }

    @Test fun aScreenCaptureAsksConsentThenRunsTheCaptureService() {
        tap("Capture the screen")
        val consent = shadowOf(main).nextStartedActivityForResult
        // A cancelled consent shows a toast and starts no service.
        shadowOf(main).receiveResult(consent.intent, Activity.RESULT_CANCELED, null)
        Host.idleUntil(300) { false }
        assertEquals("Screen capture was refused.", ShadowToast.getTextOfLatestToast())

        tap("Capture the screen")
        val again = shadowOf(main).nextStartedActivityForResult
        // With consent approved, the projection intent must reach ScreenCaptureService as its
        // "data" extra.
        shadowOf(main).receiveResult(again.intent, Activity.RESULT_OK, Intent("projection"))
        val service = shadowOf(Host.app).peekNextStartedService()
        assertEquals(ScreenCaptureService::class.java.name, service.component!!.className)
        assertEquals("projection", service.getParcelableExtra<Intent>("data")!!.action)
        // The service captures the window and hands on the PNG it wrote; as on Android 14, the
        // projection captures only once the service has registered its callback.
        val png = File(posted())
        // The posted value is the PNG's path, and the image is as wide as the window.
        assertEquals(main.window.decorView.width, ImageIO.read(png).width)
    }

    @Test fun aDownloadIsSavedWhereTheUserPicks() {
        main.scene.load("/notes")
        assertTrue(Host.idleUntil { Host.text(main.scene.root).contains("Export notes") })
        tap("Export notes")
        // The picker may start after the tap returns, so the test waits for it.
        assertTrue(Host.idleUntil { shadowOf(main).peekNextStartedActivityForResult() != null })
        val create = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.action)
        val dest = Uri.parse("content://docs.example/saved")
        val out = java.io.ByteArrayOutputStream()
        shadowOf(Host.app.contentResolver).registerOutputStream(dest, out)
        shadowOf(main).receiveResult(create.intent, Activity.RESULT_OK, Intent().setData(dest))
        // The exported text is written to the stream behind the picked address, and the scene
        // stays on /notes.
        assertTrue(Host.idleUntil { ShadowToast.getTextOfLatestToast().orEmpty().startsWith("Saved") })
        assertEquals("Shopping list: milk, bread, apples\n", out.toString())
        assertEquals("/notes", main.scene.currentAction())
    }
}
