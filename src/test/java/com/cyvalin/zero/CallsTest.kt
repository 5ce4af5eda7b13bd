/*
 * Robolectric tests of call legs run from MainActivity: a voice call's audio fed by a
 * ShadowAudioRecord ramp, a video call with a shadowed front camera and AVC encoder, rings let in
 * through ShadowTelecomManager in MANUAL mode, a video call whose camera permission is refused,
 * and audio route selection. The helpers read the engine over HTTP at scene.base, take the call id
 * from the first entry of callHost.observation(), and filter the engine record by path. After each
 * test, hangUp tears down every call on the live activity's call host, if there is one. The
 * controller is kept in a field so ring tests can deliver intents to the running shell.
 */
package com.cyvalin.zero

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.net.Uri
import android.os.Build
import android.os.ParcelUuid
import android.telecom.CallAudioState
import android.telecom.CallEndpoint
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.telecom.TelecomManager
import android.util.Size
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import java.io.File
import java.net.URL
import java.util.UUID
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowTelecomManager
import org.robolectric.shadows.StreamConfigurationMapBuilder

@RunWith(RobolectricTestRunner::class)
class CallsTest {
    /**
     * Runs before every test, so each test begins from a reset Host.
     */
    @Before fun engine() = Host.reset()

    /**
     * live may be null when no shell is running; the safe calls then skip the teardown.
     */
    @After fun hangUp() {
        MainActivity.live?.callHost?.teardownAll()
    }

    private lateinit var controller: ActivityController<MainActivity>

    private fun launch(): MainActivity {
        val launch = Host.app.packageManager.getLaunchIntentForPackage(Host.app.packageName)!!
        controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        return controller.get().also { assertTrue(it.shows("Welcome to Zero")) }
    }

    private fun MainActivity.shows(text: String) = Host.idleUntil { Host.text(scene.root).contains(text) }

    private fun MainActivity.chrome(): View = findViewById<View>(android.R.id.content)!!

    /**
     * This is a blocking GET of scene.base plus the route on the calling thread, and the body must
     * parse as a JSON object.
     */
    private fun MainActivity.engine(route: String) = JSONObject(URL(scene.base + route).readText())

    /**
     * The audio_in object from /call/media for one call, holding at least its datagram and byte
     * counts.
     */
    private fun MainActivity.audioIn(id: String) = engine("/call/media?id=$id").getJSONObject("audio_in")

    /**
     * The first entry of the call host's observation array names the current call.
     */
    private fun MainActivity.callId() = callHost.observation().getJSONObject(0).getString("call")

    /**
     * Returns every record entry for one path, in record order, so last() is the latest request.
     */
    private fun tapped(path: String) = Host.record().filter { it.optString("path") == path }

    /** The microphone under Robolectric: 10 ms of a ramp per read. */
    private fun microphone() {
        // Granting both permissions up front means the leg asks for nothing, and every AudioRecord
        // reads from ramp.
        shadowOf(Host.app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        ShadowAudioRecord.setSourceProvider { ramp }
    }

    private val ramp = object : ShadowAudioRecord.AudioRecordSource {
        override fun readInShortArray(audioData: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
            Thread.sleep(10)
            // Each sample is its index times 97, cut to a Short. For example, index 1000 gives
            // 97000, which wraps to 97000 − 65536 = 31464.
            for (i in offset until offset + size) audioData[i] = (i * 97).toShort()
            // It returns the full size, so every read is complete.
            return size
        }
    }

    @Test fun aVoiceCallPageRunsItsAudioLegUntilTheCallIsLeft() {
        microphone()
        val main = launch()
        main.scene.load("/calls")
        assertTrue(main.shows("Voice call with Ana"))
        Host.find(main.scene.root, "Voice call with Ana")!!.performClick()
        assertTrue(main.shows("Voice call with ana"))
        val id = main.callId()
        // The microphone's 10 ms frames reach the engine's audio ingress.
        assertTrue(Host.idleUntil { main.audioIn(id).getInt("datagrams") > 5 })
        // Total bytes divided by datagrams, as an integer, must come to 960.
        assertEquals(960, main.audioIn(id).let { it.getInt("bytes") / it.getInt("datagrams") })
        val telecom = shadowOf(Host.app.getSystemService(TelecomManager::class.java))
        // Telecom saw one outgoing call addressed "zero:" followed by the call id.
        assertEquals("zero:$id", telecom.lastOutgoingCall.address.toString())

        // A page without the call keeps it going behind the return chip.
        Host.find(main.scene.root, "Home")!!.performClick()
        assertTrue(main.shows("Welcome to Zero"))
        // The chip sits in the activity's content view, outside the scene root, so it is searched
        // for from there.
        val chip = Host.find(main.chrome(), "↩  Return to call — ana")!!
        val sent = main.audioIn(id).getInt("datagrams")
        // Datagrams keep rising while another page is shown.
        assertTrue(Host.idleUntil { main.audioIn(id).getInt("datagrams") > sent })
        chip.performClick()
        assertTrue(main.shows("Voice call with ana"))

        // Media settings: the microphones and the status; Apply takes a choice, or shows why not.
        val audio = Host.app.getSystemService(AudioManager::class.java)!!
        // The only input device is now a wired headset.
        shadowOf(audio).setInputDevices(listOf(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()))
        Host.find(main.scene.root, "Media settings")!!.performClick()
        val settings = ShadowAlertDialog.getLatestAlertDialog()
        val shown = settings.window!!.decorView
        assertTrue(Host.text(shown).contains("Active microphone"))
        val label = Host.find(shown, "Microphone")!!
        // The spinner is the view right after the Microphone label in the same parent.
        val microphones = (label.parent as ViewGroup).let { it.getChildAt(it.indexOfChild(label) + 1) as Spinner }
        // The list is Automatic, then the headset, labelled with Build.MODEL.
        assertEquals(listOf("Automatic", "Headset microphone · ${Build.MODEL}"), (0 until microphones.count).map { microphones.getItemAtPosition(it) })
        Host.find(shown, "Apply")!!.performClick()
        // Applying Automatic stores −1 under "microphone" in call-media.
        assertEquals(-1, Host.app.getSharedPreferences("call-media", 0).getInt("microphone", 0))
        microphones.setSelection(1)
        shadowOf(audio).setInputDevices(emptyList())
        // With the headset chosen and no inputs left, Apply reports failure in the dialog.
        Host.find(shown, "Apply")!!.performClick()
        assertTrue(Host.text(shown).contains("This microphone is unavailable or Android rejected the route."))
        Host.find(shown, "Statistics")!!.performClick()
        assertTrue(Host.idleUntil(3000) { Host.text(shown).contains("Live call statistics") })
        settings.dismiss()

        // Leaving ends it in the engine, and the ended call's page ends the leg.
        Host.find(main.scene.root, "Leave")!!.performClick()
        assertTrue(main.shows("Call with ana: ended"))
        // Leaving sends exactly one hangup to the engine.
        assertEquals(1, tapped("/call/hangup").size)
        assertFalse(main.callHost.hasActiveCall())
        assertNull(Host.find(main.chrome(), "↩  Return to call — ana"))
        val last = main.audioIn(id).getInt("datagrams")
        Thread.sleep(300)
        // The count is still the same 300 ms later, so the audio leg has stopped sending.
        assertEquals(last, main.audioIn(id).getInt("datagrams"))
    }

    @Test fun aVideoCallRunsTheCameraAndTheDownlinkAndPictureInPictureMutesAndEnds() {
        microphone()
        val cameras = Host.app.getSystemService(CameraManager::class.java)
        // Camera "0" faces front, has a sensor orientation of 270 and offers a single 640×480
        // output size.
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics().also {
            shadowOf(it).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
            shadowOf(it).set(CameraCharacteristics.SENSOR_ORIENTATION, 270)
            shadowOf(it).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(Size(640, 480)).build())
        })
        // An AVC encoder taking Surface input at up to 1280×720 is registered, so the capture
        // finds a video encoder.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.test.avc.encoder").setIsEncoder(true)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720))
                .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)).build())
            .build())
        val main = launch()
        main.scene.load("/call/start?to=ana&kind=video")
        assertTrue(main.shows("Video call with ana"))
        val id = main.callId()
        // The camera opens for the leg, the view asks the engine's egress for the peer's video and
        // the microphone feeds the audio leg.
        assertTrue(Host.idleUntil { SharedCameraCapture.observation().optString("camera_id") == "0" })
        // One subscriber on the egress matches the view's one-byte "K" request for the peer's
        // stream.
        assertTrue(Host.idleUntil { main.engine("/call/media?id=$id").getInt("subscribers") == 1 })
        assertTrue(Host.idleUntil { main.audioIn(id).getInt("datagrams") > 0 })
        // Another app takes the camera once it is open: the capture ends, so a leg that wants it
        // opens it again. The frame surface and the open are made under the capture's lock, so a
        // surface seen under it means the open is queued on the camera's thread, ahead of the one
        // disconnect, which has run once the capture is gone.
        assertTrue(Host.idleUntil { synchronized(SharedCameraCapture) { SharedCameraCapture.observation().has("capture_size") } })
        shadowOf(cameras).triggerDisconnect()
        assertTrue(Host.idleUntil { !SharedCameraCapture.observation().has("capture_size") })
        // After the disconnect, nothing reopens the camera until ensureCapture is called here.
        SharedCameraCapture.ensureCapture(main)
        assertTrue(Host.idleUntil { SharedCameraCapture.observation().has("capture_size") })

        // The broadcast is limited to this package and carries the PiP operation in "op".
        fun pip(op: String) = Host.app.sendBroadcast(Intent("com.cyvalin.zero.CALL_PIP").setPackage(Host.app.packageName).putExtra("op", op))
        pip("mute")
        val muted = File(Host.app.filesDir, "zero.9.data/ana/calls/$id/muted")
        // Muting writes "1" to the call's muted file under the ana data root.
        assertTrue(Host.idleUntil { muted.isFile && muted.readText() == "1" })
        // The last /call/control request carries on=1 in its query.
        assertEquals("1", tapped("/call/control").last().getJSONObject("query").getString("on"))
        pip("end")
        assertTrue(main.shows("Call with ana: ended"))
        assertFalse(main.callHost.hasActiveCall())
        // Ending the call from PiP also closes the shared camera capture.
        assertTrue(Host.idleUntil { !SharedCameraCapture.observation().has("capture_size") })
    }

    @Test fun aRingIsAnsweredOrDeclinedFromItsNoticeAndMissedWhenTheCallerHangsUp() {
        microphone()
        val telecom = shadowOf(Host.app.getSystemService(TelecomManager::class.java))
        // In MANUAL mode, incoming calls wait until the test calls allowIncomingCall.
        telecom.setCallRequestMode(ShadowTelecomManager.CallRequestMode.MANUAL)
        val main = launch()
        val nm = shadowOf(Host.app.getSystemService(NotificationManager::class.java))
        var rings = 0
        /** A peer rings and the node raises its notice: the ringing page comes forward, and
         *  Telecom lets the call in. */
        fun ring(from: String): Triple<String, Notification, ZeroConnection> {
            val id = main.engine("/call/ring?from=$from").getString("id")
            // The link is Uri-encoded because it carries its own query inside the raise request's
            // query.
            main.engine("/notices/raise?id=$id&dataroot=$from&kind=call&text=$from+is+calling+you&link=" +
                Uri.encode("/call/screen?to=$from&id=$id&ring=1"))
            val calls = { nm.allNotifications.filter { it.category == Notification.CATEGORY_CALL } }
            var raised: Intent? = null
            assertTrue(Host.idleUntil {
                // nextStartedActivity removes what it returns, so the first started activity is
                // kept once seen while the poll waits for the other two conditions.
                raised = raised ?: shadowOf(Host.app).nextStartedActivity
                // Telecom's incoming count must reach one more than the rings before, and exactly
                // one call notification must be up.
                raised != null && telecom.allIncomingCalls.size == rings + 1 && calls().size == 1
            })
            rings++
            controller.newIntent(raised)
            assertTrue(main.shows("$from is calling"))
            // Letting the call in yields the app's connection, which must be ringing.
            val conn = telecom.allowIncomingCall(telecom.lastIncomingCall) as ZeroConnection
            assertEquals(Connection.STATE_RINGING, conn.state)
            return Triple(id, calls().single(), conn)
        }
        /** The user taps the notice's [op] action, which opens its link in the shell. */
        fun tap(ring: Notification, op: String) {
            // The action is picked by its link containing "/answer?" or "/decline?", then the
            // started activity is handed to the shell.
            ring.actions.first { shadowOf(it.actionIntent).savedIntent.getStringExtra(NoticeWatcher.EXTRA_LINK)!!.contains("/$op?") }.actionIntent.send()
            controller.newIntent(shadowOf(Host.app).nextStartedActivity)
        }
        // The call's state file in the peer's data root, read as text.
        fun state(peer: String, id: String) = File(Host.app.filesDir, "zero.9.data/$peer/calls/$id/state").readText()

        val (bo, boRing, answered) = ring("bo")
        tap(boRing, "answer")
        assertTrue(main.shows("Voice call with bo"))
        assertEquals("active", state("bo", bo))
        assertEquals(Connection.STATE_ACTIVE, answered.state)
        assertTrue(Host.idleUntil { main.audioIn(bo).getInt("datagrams") > 5 })
        // onDisconnect is called as Telecom would when the system ends the call.
        answered.onDisconnect()
        assertTrue(main.shows("Call with bo: ended"))
        assertFalse(main.callHost.hasActiveCall())
        // Answering an incoming call placed no outgoing Telecom call.
        assertTrue(telecom.allOutgoingCalls.isEmpty())

        // Declined from the notice: the node clears it, and Telecom's call rings no more.
        val (cy, cyRing, declined) = ring("cy")
        tap(cyRing, "decline")
        assertTrue(main.shows("Call with cy: declined"))
        assertEquals("declined", state("cy", cy))
        assertTrue(Host.idleUntil { declined.state == Connection.STATE_DISCONNECTED })
        assertTrue(nm.allNotifications.none { it.category == Notification.CATEGORY_CALL })

        // The caller gives up: the node clears the notice and Telecom's call is missed.
        val (di, _, missed) = ring("di")
        // The caller's hangup goes to the engine directly, without any user action.
        main.engine("/call/hangup?to=di&id=$di")
        assertTrue(Host.idleUntil { missed.state == Connection.STATE_DISCONNECTED })
        // Telecom records the dropped ring as MISSED.
        assertEquals(DisconnectCause.MISSED, missed.disconnectCause.code)
        assertTrue(Host.idleUntil { nm.allNotifications.none { it.category == Notification.CATEGORY_CALL } })
    }

    @Test fun aFirstVideoCallWithTheCameraRefusedStillSendsTheMicrophone() {
        // No permissions are granted here, so the leg has to ask for them.
        ShadowAudioRecord.setSourceProvider { ramp }
        val main = launch()
        main.scene.load("/call/start?to=ana&kind=video")
        assertTrue(main.shows("Video call with ana"))
        // One dialog, for the video leg; the audio leg waits for it. The system grants the
        // microphone and answers.
        val ask = shadowOf(main).lastRequestedPermission
        // A single request covers the microphone and the camera, in that order.
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA), ask.requestedPermissions.toList())
        shadowOf(Host.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The activity gets the result by hand: microphone granted, camera denied.
        main.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))
        // Audio still flows even though the camera was refused.
        assertTrue(Host.idleUntil { main.audioIn(main.callId()).getInt("datagrams") > 5 })
    }

    @Test fun theAudioRouteFollowsTheDevicesAndTelecomIsHeldToIt() {
        val wired = AudioDeviceInfo.TYPE_WIRED_HEADSET
        val speaker = AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
        val earpiece = AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
        // A personal device wins; else the speaker or earpiece as asked, if there is one.
        assertEquals(wired, CallAudioRoute.preferredType(listOf(speaker, wired, AudioDeviceInfo.TYPE_BLUETOOTH_SCO), true))
        assertEquals(earpiece, CallAudioRoute.preferredType(listOf(speaker, earpiece), false))
        // With the earpiece asked for and only a speaker present, no type is returned.
        assertNull(CallAudioRoute.preferredType(listOf(speaker), false))
        assertEquals(CallAudioState.ROUTE_BLUETOOTH, ZeroTelecom.routeForDevice(AudioDeviceInfo.TYPE_BLE_HEADSET))
        assertEquals(CallAudioState.ROUTE_WIRED_HEADSET, ZeroTelecom.routeForDevice(AudioDeviceInfo.TYPE_USB_DEVICE))
        assertNull(ZeroTelecom.routeForDevice(AudioDeviceInfo.TYPE_HDMI))
        assertEquals(CallAudioState.ROUTE_STREAMING, ZeroTelecom.routeOfEndpoint(CallEndpoint.TYPE_STREAMING))
        // An unknown endpoint type maps to route 0.
        assertEquals(0, ZeroTelecom.routeOfEndpoint(99))

        // An attached call takes the wanted route, and is held to it at most three times per request.
        fun endpoint(name: String, type: Int) = CallEndpoint(name, type, ParcelUuid(UUID.randomUUID()))
        val conn = ZeroConnection(Host.app, ZeroTelecom.Pending("c1", "ana", "Ana", "", "", "", false))
        ZeroTelecom.attach("c1", conn)
        ZeroTelecom.requestRoute(CallAudioState.ROUTE_SPEAKER, "Speaker")
        val buds = endpoint("Buds", CallEndpoint.TYPE_BLUETOOTH)
        conn.onAvailableCallEndpointsChanged(mutableListOf(endpoint("Earpiece", CallEndpoint.TYPE_EARPIECE),
            endpoint("Speaker", CallEndpoint.TYPE_SPEAKER), endpoint("Car", CallEndpoint.TYPE_BLUETOOTH), buds))
        // After the endpoint list arrives, the connection has requested the speaker endpoint the
        // route request asked for.
        assertEquals(CallEndpoint.TYPE_SPEAKER, conn.requestedEndpointType)
        val asked = conn.routeRequests
        repeat(5) { conn.onCallEndpointChanged(endpoint("Earpiece", CallEndpoint.TYPE_EARPIECE)) }
        // Five switches to the earpiece add only three route requests, and the earpiece is then
        // reported as the last route.
        assertEquals(asked + 3, conn.routeRequests)
        assertEquals(CallAudioState.ROUTE_EARPIECE, ZeroTelecom.lastAudioRoute)
        ZeroTelecom.requestRoute(CallAudioState.ROUTE_BLUETOOTH, "Buds")
        // Between two Bluetooth endpoints, the requested name picks Buds.
        assertEquals(buds, ZeroTelecom.endpointFor(listOf(endpoint("Car", CallEndpoint.TYPE_BLUETOOTH), buds),
            CallAudioState.ROUTE_BLUETOOTH, "Buds"))
        repeat(2) { conn.onCallEndpointChanged(endpoint("Earpiece", CallEndpoint.TYPE_EARPIECE)) }
        // Over the new request and the two switches after it, routeRequests rises by three.
        assertEquals(asked + 6, conn.routeRequests)
        ZeroTelecom.endAll()
        // endAll disconnects the attached connection.
        assertEquals(Connection.STATE_DISCONNECTED, conn.state)
    }
}
