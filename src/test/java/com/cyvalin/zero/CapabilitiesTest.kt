/*
 * Drives MainActivity through Robolectric to each capability route under /caps, then checks what
 * the page shows, the route it moves to, and the files and engine records it leaves. Camera and
 * microphone input come from files named in the zero.camera.image and zero.mic.audio system
 * properties; the helpers set these and the @After hook clears them. Sensors, location,
 * permissions and launcher entries come from Robolectric shadows. Each test opens a route with
 * open() and waits on visible text with sees(), which polls Host.idleUntil instead of running the
 * looper for a fixed time.
 */
package com.cyvalin.zero

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ImageView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.File
import java.time.Duration
import java.util.Locale
import javax.imageio.ImageIO
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlin.math.PI
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder

/** The nine NativeBridge capabilities, each run from its stand-in page in the main shell. */
@RunWith(RobolectricTestRunner::class)
class CapabilitiesTest {
    @Before fun engine() = Host.reset()

    /**
     * System properties belong to the whole JVM, so a picture or recording set by one test would
     * still be there for the next one; clearing both after every test stops a test that sets
     * neither from inheriting one.
     */
    @After fun noCameraOrMicrophone() {
        System.clearProperty("zero.camera.image")
        System.clearProperty("zero.mic.audio")
    }

    /**
     * setup() takes the activity through create, start and resume, so the route in EXTRA_ROUTE is
     * loaded before the test goes on; each call builds a fresh activity, which is how the tests
     * reopen a page.
     */
    private fun open(route: String): MainActivity {
        val i = Intent(Host.app, MainActivity::class.java).putExtra(MainActivity.EXTRA_ROUTE, route)
        return Robolectric.buildActivity(MainActivity::class.java, i).setup().get()
    }

    /**
     * Polls until the scene's text contains [text]; on a miss the failure message carries the
     * whole visible text, so the report shows what was on screen instead.
     */
    private fun MainActivity.sees(text: String) {
        val shown = Host.idleUntil { Host.text(scene.root).contains(text) }
        assertTrue("no \"$text\" in:\n" + Host.text(scene.root), shown)
    }

    /**
     * Grants on the application shadow, so the permission holds for every activity the test opens
     * afterwards.
     */
    private fun grant(vararg perms: String) = shadowOf(Host.app).grantPermissions(*perms)

    /** Shows the stand-in camera [image]. */
    private fun camera(image: BufferedImage) {
        // The nanoTime suffix gives each picture its own file name, so a test that shows several
        // pictures in turn never writes over an earlier one.
        val f = File(Host.app.cacheDir, "camera-${System.nanoTime()}.png")
        ImageIO.write(image, "png", f)
        // The camera route shows the picture at this path; setting it again mid-test, as
        // qrRoutesByKindOfCode does, changes what the next opened scanner sees.
        System.setProperty("zero.camera.image", f.path)
    }

    private fun qr(text: String): BufferedImage {
        // QRCodeWriter scales the code up to the requested 240 × 240, so m.width and m.height are
        // both 240 for these short texts.
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)
        return BufferedImage(m.width, m.height, BufferedImage.TYPE_INT_RGB).apply {
            // A set module becomes black (0) and an unset one white (0xFFFFFF), giving a
            // dark-on-light code.
            for (x in 0 until m.width) for (y in 0 until m.height) setRGB(x, y, if (m[x, y]) 0 else 0xFFFFFF)
        }
    }

    /**
     * A smooth gradient with no code or face in it: red grows with x, green with y, and blue stays
     * at 0x40. At x = 80, w = 160 the red byte is 80 * 255 / 160 = 127; infix shl binds more
     * loosely than * and /, so the division is done before the shift.
     */
    private fun scene(w: Int = 160, h: Int = 120) = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB).apply {
        for (x in 0 until w) for (y in 0 until h) setRGB(x, y, (x * 255 / w shl 16) or (y * 255 / h shl 8) or 0x40)
    }

    /**
     * The scanner leaves its route for the result route, with the decoded text as the code query
     * parameter.
     */
    @Test fun aScannedCodeGoesToTheResultRoute() {
        grant(Manifest.permission.CAMERA)
        camera(qr("TICKET-42"))
        val main = open("/caps/qr")
        main.sees("Code TICKET-42")
        assertEquals("/caps/qr/result?code=TICKET-42", main.scene.currentAction())
    }

    @Test fun qrRoutesByKindOfCode() {
        grant(Manifest.permission.CAMERA)
        // A claim link goes to the node by its path, whatever its host.
        camera(qr("https://node.example/trust/claim?k=abc123"))
        // Each open() builds a new activity, so each scan here starts a fresh scanner on the
        // current camera picture.
        var main = open("/caps/qr")
        main.sees("Claim key abc123")
        // A website opens outside; a sign-in-here link with phone and key stays on the scan route.
        camera(qr("https://example.org/menu"))
        main = open("/caps/qr")
        // peekNextStartedActivity leaves the intent queued while polling; nextStartedActivity then
        // takes it off to check its data, so the website goes to an ACTION_VIEW handler and not to
        // a route.
        assertTrue(Host.idleUntil { shadowOf(Host.app).peekNextStartedActivity()?.action == Intent.ACTION_VIEW })
        assertEquals(Uri.parse("https://example.org/menu"), shadowOf(Host.app).nextStartedActivity.data)
        camera(qr("https://node.example/pair?phone=555&key=k9"))
        main = open("/caps/qr")
        // The sign-in link is shown as a plain code on the scan route; it is neither treated as a
        // claim nor handed out.
        main.sees("Code https://node.example/pair?phone=555&key=k9")
        // The UPI scanner takes only a UPI pay link.
        camera(qr("TICKET-42"))
        main = open("/caps/upi")
        main.sees("This isn\u2019t a UPI payment QR")
        // An app window hands a claim link on as a viewed link: the main shell takes it.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://node.example/trust/claim?k=xyz"))
        // Resolving shows that a claim link's ACTION_VIEW lands on MainActivity. The activity is
        // then built straight from that intent, with no EXTRA_ROUTE, and still reaches the claim
        // page.
        assertEquals(MainActivity::class.java.name, Host.app.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
        main = Robolectric.buildActivity(MainActivity::class.java, link).setup().get()
        main.sees("Claim key xyz")
    }

    @Test fun aScannerLeftWithoutACodeLetsTheCameraGo() {
        grant(Manifest.permission.CAMERA)
        camera(scene())
        val main = open("/caps/qr")
        // For a second the scanner looks at a picture with no code in it.
        Host.idleUntil(1_000) { false }
        // Loading /caps directly leaves the scanner route, as a user going back would.
        main.scene.load("/caps")
        main.sees("Measure motion")
        // A code the camera sees afterwards opens nothing over the page the user went to.
        camera(qr("TICKET-42"))
        // idleUntil returning false means the route stayed /caps for the whole 3 s, so a code seen
        // after leaving opened no result.
        assertFalse(Host.idleUntil(3_000) { main.scene.currentAction() != "/caps" })
    }

    @Test fun aUpiCodeGoesToTheUpiResult() {
        grant(Manifest.permission.CAMERA)
        camera(qr("upi://pay?pa=shop@bank&am=12.50"))
        val main = open("/caps/upi")
        // The UPI page shows the whole pay link after Pay.
        main.sees("Pay upi://pay?pa=shop@bank&am=12.50")
    }

    /**
     * Checks the five-byte %PDF- signature at the start of a PDF; a missing file, or one shorter
     * than five bytes, fails the comparison.
     */
    private fun isPdf(f: File) = f.isFile && f.readBytes().take(5) == "%PDF-".toByteArray().toList()

    @Test fun aPhotoIsSavedAsJpegThenPrintedAndExportedOnTheSheet() {
        camera(scene())
        // No grant here, unlike the QR tests, so the page starts with the permission request.
        val main = open("/caps/photo")
        // Without the camera permission it asks, and starts once the answer is yes.
        main.sees("Camera access is off.")
        // Robolectric records the request but never answers it, so the test grants and then calls
        // onRequestPermissionsResult itself with the same request code and permissions.
        val ask = shadowOf(main).lastRequestedPermission
        grant(Manifest.permission.CAMERA)
        main.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        main.sees("Frame your face")
        Host.find(main.scene.root, "Capture")!!.performClick()
        main.sees("Photo saved")
        // The saved photo's path comes back as the value query parameter of the scene's current
        // action.
        val path = Uri.parse(main.scene.currentAction()).getQueryParameter("value")!!
        val jpeg = File(path)
        assertEquals(File(Host.app.filesDir, "cap"), jpeg.parentFile)
        val read = ImageIO.read(jpeg)
        // The JPEG keeps the 160 × 120 size of scene()'s default picture.
        assertEquals(160 to 120, read.width to read.height)
        Host.find(main.scene.root, "Print passport photos")!!.performClick()
        main.sees("30 × 35×45 mm · A4")
        // The stand-in printer prints it into a file; the result is posted.
        Host.find(main.scene.root, "🖨 Print")!!.performClick()
        main.sees("Sent to the printer: 30 photos.")
        // The print job is written as a PDF under filesDir/printer, and job-1 is the only job this
        // test prints.
        assertTrue(isPdf(File(Host.app.filesDir, "printer/job-1.pdf")))
        assertTrue(Host.idleUntil { Host.record().any { it.optString("path") == "/caps/print/result" } })
        // last picks the newest /caps/print/result record if more than one was posted.
        assertEquals("sent", Host.record().last { it.optString("path") == "/caps/print/result" }.getJSONObject("fields").getString("status"))
        // Exporting writes the sheet to a PDF whose path comes back, like the photo's, in the
        // value parameter.
        Host.find(main.scene.root, "Export the sheet")!!.performClick()
        main.sees("30 photos in ")
        assertTrue(isPdf(File(Uri.parse(main.scene.currentAction()).getQueryParameter("value")!!)))
    }

    @Test fun theServedPdfShowsItsFirstPageAndNextShowsTheSecond() {
        val main = open("/caps/pdf")
        main.sees("Page 1 of 3")
        // The rendered page is found by its content description, not by its text; single() also
        // fails if no view or several views carry it.
        val shown = ArrayList<View>().also { main.scene.root.findViewsWithText(it, "PDF page 1 of 3", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }
        val page = ((shown.single() as ImageView).drawable as BitmapDrawable).bitmap
        // White paper with the page's dark text on it.
        assertEquals(Color.WHITE, page.getPixel(0, 0))
        // Any pixel with red below 100 shows dark ink somewhere on the page, without fixing where
        // the text falls.
        assertTrue((0 until page.height).any { y -> (0 until page.width).any { Color.red(page.getPixel(it, y)) < 100 } })
        Host.find(main.scene.root, "Next page")!!.performClick()
        main.sees("Page 2 of 3")
        // Turning the page also rewrites the route, so page=2 is in the current action.
        assertEquals("/caps/pdf?page=2", main.scene.currentAction())
    }

    @Test fun theAppsAndroidReportsAreListedAndOpen() {
        val maps = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply {
                packageName = "org.example.maps"; name = "org.example.maps.Main"
                applicationInfo = ApplicationInfo().apply { packageName = "org.example.maps" }
            }
            // nonLocalizedLabel makes the label shown exactly Maps.
            nonLocalizedLabel = "Maps"
        }
        // Registered for the MAIN/LAUNCHER query, so the apps page lists this entry.
        shadowOf(Host.app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), maps)
        val main = open("/caps/apps")
        main.sees("Maps")
        (Host.find(main.scene.root, "Maps")!!.parent as View).performClick()
        // The click went to the label's parent row, not the label, and the next page offers
        // Continue.
        main.sees("Continue")
    }

    @Test fun aRecordingIsSavedAsM4aAndItsPathReachesTheResult() {
        // The microphone hears a second of a 440 Hz tone at half of full scale.
        val tone = ByteArray(16000) { i -> (sin(2 * PI * 440 * (i / 2) / 8000) * 16384).toInt().shr(8 * (i % 2)).toByte() }
        val wav = File(Host.app.cacheDir, "tone.wav")
        // AudioFormat(8000 Hz, 16 bits, 1 channel, signed, little-endian) matches how the bytes
        // above were laid out, with a length of 8 000 frames.
        AudioSystem.write(AudioInputStream(ByteArrayInputStream(tone), AudioFormat(8000f, 16, 1, true, false), 8000), AudioFileFormat.Type.WAVE, wav)
        System.setProperty("zero.mic.audio", wav.path)
        grant(Manifest.permission.RECORD_AUDIO)
        val main = open("/caps/mic")
        main.sees("● Record")
        Host.find(main.scene.root, "● Record")!!.performClick()
        main.sees("■ Stop")
        // Half a second of recording lets the level meter fill before the test looks for ten bars.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        main.sees("▮".repeat(10))
        Host.find(main.scene.root, "■ Stop")!!.performClick()
        main.sees("Recording saved")
        val path = Uri.parse(main.scene.currentAction()).getQueryParameter("value")!!
        // The saved file must end in .m4a and be non-empty; the path is the assertion message, so
        // a failure shows where the file went.
        assertTrue(path, path.endsWith(".m4a") && File(path).length() > 0)
    }

    @Test fun motionSendsTheAccelerometerMagnitudes() {
        val sm = Host.app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        // The accelerometer is added to the shadow SensorManager before the page opens.
        shadowOf(sm).addSensor(accel)
        val main = open("/caps/motion")
        main.sees("Hold the phone still")
        Host.find(main.scene.root, "Start")!!.performClick()
        // A phone in a language that writes a decimal comma still sends dots between the digits.
        val language = Locale.getDefault()
        // The locale changes only while the events are sent and is restored in finally, so a
        // failure cannot leave later tests in German.
        Locale.setDefault(Locale.GERMANY)
        try {
            // Each magnitude is sqrt(x² + y² + z²): (0, 0, 9.81) gives 9.81 and (3, 4, 0) gives
            // sqrt(9 + 16) = 5.
            for (v in listOf(floatArrayOf(0f, 0f, 9.81f), floatArrayOf(3f, 4f, 0f))) {
                shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, v).build())
            }
        } finally { Locale.setDefault(language) }
        // Four seconds runs the capture's countdown out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        // Each magnitude has three decimals and a dot, and the comma only separates the two
        // values, even though German writes 9,810.
        main.sees("Magnitudes 9.810,5.000")
        // A capture left before its countdown ends goes nowhere once the countdown would have ended.
        main.scene.load("/caps/motion")
        main.sees("Hold the phone still")
        Host.find(main.scene.root, "Start")!!.performClick()
        main.scene.load("/caps")
        main.sees("Measure motion")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        // The route stays /caps for 3 s after the countdown would have ended, so the abandoned
        // capture opens nothing.
        assertFalse(Host.idleUntil(3_000) { main.scene.currentAction() != "/caps" })
    }

    /**
     * Sends one GPS reading at [lat], longitude 77.5. A speed of 10 m/s is 36 km/h, and latitudes
     * 12.9 and 12.901 differ by 0.001°, about 111 m on the ground.
     */
    private fun fix(lm: LocationManager, lat: Double) = shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = 77.5; accuracy = 5f; speed = 10f; time = System.currentTimeMillis()
    })

    @Test fun aReopenedDrivePageGoesOnFromTheStoredFixes() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = Host.app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // With fine location granted and GPS enabled, the page waits for its first reading.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        var main = open("/caps/drive")
        main.sees("Waiting for the first location fix")
        fix(lm, 12.9)
        // The first reading is stored on the node as number 1.
        main.sees("Fix 1 stored on your node")
        main.sees("36 km/h")
        // Opened again, the page goes on from the node's last fix: the next seq, the distance on.
        main = open("/caps/drive")
        fix(lm, 12.901)
        main.sees("Fix 2 stored on your node")
        // Only one reading was sent from this screen, but the distance counts from the stored
        // first one: 12.9 to 12.901 is 111 m.
        main.sees("1 fixes uploaded this screen · 111 m")
        Host.find(main.scene.root, "Stop and view proof")!!.performClick()
        // The proof lists both stored readings under drive-1 with the same distance.
        main.sees("2 fixes stored for drive-1\nDistance 111 m")
    }

    @Test fun printLaysOutAsManyPhotosAsFitThePaper() {
        // A 600 × 800 JPEG in filesDir/cap, the folder the photo route saves into.
        val photo = File(Host.app.filesDir, "cap/face.jpg").apply { parentFile!!.mkdirs() }
        ImageIO.write(scene(600, 800), "jpg", photo)
        // Each call opens a fresh print page for the photo's URL-encoded path plus any extra
        // query.
        fun sheet(query: String) = open("/caps/print?file=" + Uri.encode(photo.path) + query)
        // A4 less 5 mm margins, 2 mm gaps: 5 columns and 6 rows of 35×45 mm.
        sheet("").sees("30 × 35×45 mm · A4\nNo face found")
        // Letter is 215.9 × 279.4 mm, or 205.9 × 269.4 mm inside the margins. That holds 5 columns
        // (5·35 + 4·2 = 183) and 5 rows (5·45 + 4·2 = 233), so 25 photos. The gradient picture has
        // no face, hence No face found on A4.
        sheet("&paper=letter").sees("25 × 35×45 mm · Letter")
        // Each size starts below the last: 2 rows of 35×45, then 3 rows of 3 at 50×50.
        sheet("&items=" + Uri.encode("35x45:8;50x50:0")).sees("8 × 35×45 mm · 9 × 50×50 mm · A4")
        // count=40 asks for more than one page holds, so the sheet keeps the 30 that fit and says
        // so.
        sheet("&count=40").sees("30 × 35×45 mm · A4\nNot everything you asked for fits on one page: 30 do.")
    }
}
